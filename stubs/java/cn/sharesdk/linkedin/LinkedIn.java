// Stand-in for ShareSDK's LinkedIn platform, which is not served: only its platform name.
package cn.sharesdk.linkedin;

public class LinkedIn {
    public static final String NAME = "LinkedIn";
}
