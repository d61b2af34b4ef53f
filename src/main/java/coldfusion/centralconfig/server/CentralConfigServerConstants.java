/*
 * Holds shared names: path-parameter keys used in the server's route patterns, folder and servlet
 * context names, and a minimum version number; the fields are public static and not final.
 */
package coldfusion.centralconfig.server;

public class CentralConfigServerConstants {

    public static String PROFILE = "profile";
    public static String LOADPROFILE = "envLoadedFrom";
    public static String SERVER = "server";
    public static String VERSION = "version";
	public static String NEO_FILES_FOLDER_CONTEXT = "ccsstore";
	/**
	 * Used as the path of the refresh servlet that nodes receive up/down messages on.
	 */
	public static String REFRESH_CONTEXT = "centralconfigservlet";
    public static String CONFIG_FOLDER = "ccs";
    public static String MODULE = "module";
    public static String INFO = "info";
    public static String ERROR = "error";
    public static String RELEASE_FOLDER = "release";

    public static int MINIMUM_VERSION = 1;

    public static String VERSION_CHANGE_DIFF_FILE="changes.txt";



}
