// Stand-in for RongCloud IMLib's Message: the app only names the type (in click-listener signatures).
package io.rong.imlib.model;

public class Message {
}
