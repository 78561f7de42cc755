/*
 * Holds the plugin's display name and key and five patterns; each captures the text after its key
 * up to the next pipe or the end, e.g. "UserView=x|GroupEdit=y" gives x for userViewPattern_m.
 */
package net.syrolix.blogtools;

import java.util.regex.Pattern;

public class BlogConstants
{
    public static String pluginName_m = "Blog, Page and Template Tools";
    public static String pluginKey_m = "net.syrolix.confluence-blog-tools";
    
    public static Pattern userEditPattern_m = Pattern.compile("UserEdit=([^\\|]*)");
    public static Pattern userViewPattern_m = Pattern.compile("UserView=([^\\|]*)");
    public static Pattern groupEditPattern_m = Pattern.compile("GroupEdit=([^\\|]*)");
    public static Pattern groupViewPattern_m = Pattern.compile("GroupView=([^\\|]*)");
    public static Pattern restrictionsPattern_m = Pattern.compile("Restrictions=([^\\|]*)");
}
