package cm.hetao.wopao;

public class AppUrls {

    /**
     * The fields are static and non-final, so any code can reassign them.
     */
    public static String apiBaseUrl = "https://www.service.example/";
    public static String webBaseUrl = "https://www.service.example/";
    public static String cookie = "";
    public static String socketUrl = "ws://socket.example:67/websocket?token=YOUR_TOKEN&imei=%s&serverIp=192.168.1.68";
}
