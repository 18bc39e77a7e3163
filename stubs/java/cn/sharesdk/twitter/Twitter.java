// Stand-in for ShareSDK's Twitter platform, which is not served: only its platform name.
package cn.sharesdk.twitter;

public class Twitter {
    public static final String NAME = "Twitter";
}
