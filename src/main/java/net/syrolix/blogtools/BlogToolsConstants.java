/*
 * Shared static values: the plugin's display name, and patterns whose group 1 captures the text
 * after a key such as UserEdit= up to the next pipe.
 */
package net.syrolix.blogtools;

import java.util.regex.Pattern;

public class BlogToolsConstants {
	public static String pluginName_m = "Blog, Page and Template Tools";

	/**
	 * For example "UserEdit=a,b|GroupView=c" gives "a,b", and "UserEdit=|" gives an empty capture.
	 */
	public static Pattern userEditPattern_m = Pattern.compile("UserEdit=([^\\|]*)");
	public static Pattern userViewPattern_m = Pattern.compile("UserView=([^\\|]*)");
	public static Pattern groupEditPattern_m = Pattern.compile("GroupEdit=([^\\|]*)");
	public static Pattern groupViewPattern_m = Pattern.compile("GroupView=([^\\|]*)");
	public static Pattern restrictionsPattern_m = Pattern.compile("Restrictions=([^\\|]*)");
}
