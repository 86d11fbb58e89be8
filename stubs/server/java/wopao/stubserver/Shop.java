// Backend stand-in: a shop ("branch", a WoPao shop with devices and a door) or a "merchant" (park, gym)
// shown on the nearby map.
package wopao.stubserver;

import java.util.ArrayList;
import java.util.List;

final class Shop {
    int id;
    /** "branch" or "merchant". */
    String type;
    String name;
    String address;
    String tel;
    double lat;
    double lng;
    String categoryIcon;
    String categoryText;
    /** Seed status: 0 open, 2 suspended; 1 (closed) is computed from the hours. */
    int status;
    /** HH:mm. */
    String onTime;
    String offTime;
    final List<String> photos = new ArrayList<>();
}
