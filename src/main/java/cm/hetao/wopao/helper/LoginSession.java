/*
 * Keeps the logged-in user's record as one serialized object in the app cache directory and
 * answers identity questions from it. Every getter goes through getUserInfo, which reads and
 * deserializes the file again on each call, so results follow the latest saveUserInfo or
 * clearUserInfo with no copy held in memory. The file name is the sha1 of the fixed key
 * "login_auth", appended to the cache directory path. When there is no file, or it can't be read,
 * ids come back as 0 and tokens as "" rather than null.
 */
package cm.hetao.wopao.helper;

import cm.hetao.wopao.entity.MemberInfo;
import cm.hetao.wopao.entity.UserInfo;
import cm.hetao.wopao.util.CipherUtils;
import cm.hetao.wopao.util.DeviceUtils;
import cm.hetao.wopao.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * 登录会话
 */
public class LoginSession {

    /**
     * 获取当前登录用户的会员标识
     */
    public static int getMemberId() {
        UserInfo userInfo = getUserInfo();
        if (userInfo != null) {
            MemberInfo memberInfo = userInfo.getMember();
            if (memberInfo != null) {
                // The member id only exists when both the user record and its nested member record
                // are present.
                return memberInfo.getMember_id();
            }
        }
        // 0 stands for "no logged-in member", whether the file is missing or the member record is
        // absent.
        return 0;
    }

    /**
     * 获取当前登录用户标识(主用户)
     */
    public static int getUserId() {
        UserInfo userInfo = getUserInfo();
        if (userInfo != null) {
            return userInfo.getUser();
        }
        return 0;
    }

    /**
     * 获取登录会话令牌
     */
    public static String getToken() {
        UserInfo userInfo = getUserInfo();
        if (userInfo != null) {
            return userInfo.getToken();
        }
        // An empty string instead of null lets callers such as buildLogSource concatenate the
        // token without a null check.
        return "";
    }

    /**
     * 获取当前登录用户的融云IM令牌
     */
    public static String getRongToken() {
        UserInfo userInfo = getUserInfo();
        if (userInfo != null) {
            MemberInfo member = userInfo.getMember();
            if (member != null) {
                return member.getRcound_token();
            }
        }
        return "";
    }

    /**
     * 创建日志标记
     */
    private static String buildLogSource(long time) {
        // Example: user 12, token "abc" and time 1000 give "[WOPAO-12-abc-1000]". With no session
        // the result is "[WOPAO-0--1000]".
        return "[WOPAO-" + getUserId() + "-" + getToken() + "-" + time + "]";
    }

    /**
     * 创建日志加密标签
     */
    public static String buildEncryptedTag(long time) {
        // The plain tag is encrypted first and the cipher output is then encoded by CipherUtils,
        // so the tag can be carried as a string.
        return CipherUtils.encode(CipherUtils.encrypt(buildLogSource(time)));
    }

    /**
     * 获取用户信息
     */
    public static UserInfo getUserInfo() {
        Object object = loadObject("login_auth");
        if (object != null) {
            // saveUserInfo is the only writer for this key in the class, so the stored object is
            // expected to be a UserInfo.
            return (UserInfo) object;
        }
        return null;
    }

    /**
     * 保存用户信息
     *
     * @param user 用户信息
     */
    public static void saveUserInfo(UserInfo user) {
        saveObject(user, "login_auth");
    }

    /**
     * 清除当前登录用户的信息
     */
    public static void clearUserInfo() {
        deleteObject("login_auth");
    }

    /**
     * 从磁盘中加载一个指定的键持久化对象
     *
     * @param key 键值
     * @return 持久化对象
     */
    private static Object loadObject(String key) {
        // The path is built by plain concatenation, so the cache directory string must already end
        // with a separator for the file to land inside it.
        File file = new File(FileUtils.getAppCacheDir() + DeviceUtils.sha1(key));
        Object object = null;
        if (file.exists() && file.isFile()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
                ObjectInputStream ois = new ObjectInputStream(fis);
                object = ois.readObject();
            } catch (Exception ex) {
                // Any read or deserialization failure is printed and null is returned, so callers
                // see a logged-out state.
                ex.printStackTrace();
            } finally {
                // Closing the file stream releases its descriptor, also when reading throws.
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        return object;
    }

    /**
     * 保存一个指定键值的持久化对象
     *
     * @param object 持久化对象
     * @param key    键值
     */
    private static void saveObject(Object object, String key) {
        // A null object is ignored, so saveUserInfo(null) keeps the current session; clearUserInfo
        // is the way to remove it.
        if (object == null) {
            return;
        }
        // Deleting first means a failed write leaves no old session behind. A partial file then
        // fails to deserialize in loadObject, which returns null.
        deleteObject(key);
        String cacheDir = FileUtils.getAppCacheDir();
        File mFile = new File(cacheDir + DeviceUtils.sha1(key));
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        try {
            fos = new FileOutputStream(mFile);
            oos = new ObjectOutputStream(fos);
            oos.writeObject(object);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // The object stream is closed before the file stream so its buffered data is flushed
            // into fos before fos closes.
            if (oos != null) {
                try {
                    oos.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * 删除一个指定键值的对象
     *
     * @param key 键值
     */
    private static void deleteObject(String key) {
        try {
            File mFile = new File(FileUtils.getAppCacheDir() + DeviceUtils.sha1(key));
            // The result of delete is ignored; if deletion fails, loadObject will still find and
            // read the old file.
            if (mFile.exists() && mFile.isFile()) {
                //noinspection ResultOfMethodCallIgnored
                mFile.delete();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
