/*
 * Keeps versioned copies of server configuration files in a store laid out as base folder, then
 * server, then environment, then numbered version folders, and pushes each change to the
 * registered nodes over HTTP. Reads go through fetchCFSettingFile, which falls back to earlier
 * versions or to the released files folder. Writes enter through storeCFSettingFile, which rejects
 * neo-security.xml payloads that alter protected keys; _storeCFSettingFile then picks or creates a
 * version folder, seeds it, writes the file, appends a change record and broadcasts the new
 * content. Every path segment passes sanitizePathSegment, and every built path is checked against
 * the store base or the lib folder before it is read, written or deleted. Shared static state (the
 * last store time, per-server migration flags and the down-node set) is changed by the
 * synchronized store method and by a health check that starts when the class loads.
 */
package coldfusion.centralconfig.server;

import coldfusion.centralconfig.CentralConfigSecretCodec;
import coldfusion.centralconfig.client.CentralConfigClientUtil;
import coldfusion.wddx.WddxDeserializer;

import com.restfb.json.JsonArray;
import com.restfb.json.JsonObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.InputSource;

public class CentralConfigServerUtil {
	private static final Logger logger = LogManager.getLogger(CentralConfigServerUtil.class);

	static{
		// Java runs static initializers in textual order, so this block runs before the fields
		// declared below it are set; the scheduled check only reads them after its five-second
		// initial delay.
		init();
	}

	/**
	 * For neo-security.xml, each of these keys is compared between the stored and incoming content
	 * as trimmed text, ignoring case, and any difference rejects the store.
	 */
	private static final String[] PROTECTED_NEO_SECURITY_KEYS = {"rds.enabled", "rds.security.enabled", "allowedAdminIPList"}; 
	
	/**
	 * Milliseconds of the last store that changed content, shared by all servers and environments.
	 * Starting at zero makes the first store's difference huge, so it opens a new version unless
	 * the migration rules below override it.
	 */
	private static long time = 0;
	/**
	 * Last migration flag seen per serverId. It is written only when a store actually changes
	 * content, and is read to force or suppress a new version.
	 */
	private static Map<Integer, Boolean> carMigrationStatusMap = new HashMap<Integer, Boolean>();
	/**
	 * Resolved once during class initialization; if the folder does not exist yet, the normalized
	 * lexical path is kept for the life of the process.
	 */
	private static final Path NEO_BASE_PATH = resolveNeoBasePath();
	/**
	 * Each health check builds a fresh set and assigns it here instead of mutating this one, so
	 * getDownNodes iterates either the old set or the new one.
	 */
	private static Set<String> downNodes = new HashSet<String>();

	@SuppressWarnings({"serial","rawtypes","unchecked"})
	private static ArrayList<String> allowedNonNeoFiles = new ArrayList(){{
		add("jvm.config");
		add("memcachedcache.properties");
		add("rediscache.properties");
		add("cache.ccf");
		add("quartz.properties");
		add("license.properties");
		add("graphql_serviceconfig.pom");
	}};

	private static void init() {
		initNodesHealthCheck();
	}

	private static void initNodesHealthCheck() {
		// A single daemon thread, so the scheduler does not keep the JVM running at shutdown.
		ScheduledExecutorService ses = Executors.newScheduledThreadPool(1, r -> { Thread t = new Thread(r); t.setDaemon(true); return t; });
		Runnable task = () -> isAnyNodeDown();
		// First check after 5 seconds, then every configured interval in seconds. isAnyNodeDown
		// catches its own exceptions, which matters because an exception escaping a fixed-rate
		// task cancels all later runs.
		ses.scheduleAtFixedRate(task, 5, CentralConfigServerManager.nodesHealthCheckInterval, TimeUnit.SECONDS);
	}

	/**
	 * Builds a JSON object mapping each environment folder to its sorted numeric versions; for
	 * example, folders "3", "1" and "tmp" give [1,3]. Configured default environments with no
	 * folder are added with empty arrays.
	 */
	public static String getEnvVersions(String server) {
		server = sanitizePathSegment(server, "server");
	    String serverPath = CentralConfigServerConstants.NEO_FILES_FOLDER_CONTEXT + File.separator + server;
		// list() returns null when the server folder is missing, so only the defaults below are
		// returned.
		String[] envFolders = new File(serverPath).list();
		
		JsonObject jObj = new JsonObject();
		
		if(envFolders != null) {
			for (String envFolder : envFolders) {
				String fullPath = CentralConfigServerConstants.NEO_FILES_FOLDER_CONTEXT + File.separator + server + File.separator + envFolder;
				String[] versionFolders = new File(fullPath).list();
				List<Integer> versionFoldersList = new ArrayList<Integer>();
				for (String versionFolder : versionFolders) {
					try {
						versionFoldersList.add(Integer.parseInt(versionFolder));
					} catch (NumberFormatException e) {}
				}
				// The sort is numeric, so 10 comes after 9, which a sort on folder names would not
				// give.
				Collections.sort(versionFoldersList);
				JsonArray jAry = new JsonArray();
				for(Integer versionFolder:versionFoldersList) {
					jAry.put(versionFolder);
				}
				jObj.put(envFolder, jAry);
			}
		}
		
		String defaultEnvironments = CentralConfigServerManager.environments;
		// The configured list is split on commas without trimming, so a space after a comma
		// becomes part of the key.
		for (String defEnv : defaultEnvironments.split(",")) {
			if(!jObj.has(defEnv)) {
				jObj.put(defEnv, new JsonArray());
			}
		}
		
		return jObj.toString();
	}
	
	/**
	 * Returns the file's text for the given version, where "-1" means the latest. If that version
	 * folder lacks the file, earlier versions are tried; an environment with no version folders
	 * reads from the released files location. I/O errors give "", while path-check failures are
	 * rethrown.
	 */
	public static String fetchCFSettingFile(String server, String environment, String version, String fileName) throws Exception  {
		server = sanitizePathSegment(server, "server");
		environment = sanitizePathSegment(environment, "environment");
		version = sanitizePathSegment(version, "version");
		fileName = sanitizePathSegment(fileName, "fileName");
		
		logDebug("Fetching : " + server + "," + environment + "," + version + "," + fileName);
		// Creates the environment folder, plus a first version folder seeded from the released
		// files, when the environment folder is missing.
		createEnvFolderIfNotExist(server, environment);
		String fullPath = CentralConfigServerConstants.NEO_FILES_FOLDER_CONTEXT + File.separator + server + File.separator + environment;
		
		String[] versionFolders = new File(fullPath).list();
		// The highest numeric folder name, or "0" when there are none.
		String latestVersion = getLatestVersion(versionFolders);
		//when version not specified, means load latest
		if(version.equals("-1")){
			version = latestVersion;
		}
		
		if(null == versionFolders || versionFolders.length == 0) {
			fullPath = getReleasedFilesLocation() + File.separator + fileName;
		} else {
			String envPath = fullPath;
			fullPath = envPath + File.separator + version + File.separator + fileName;
			File file = new File(fullPath);
			// Versions hold only the files changed in them, so the read walks downwards. With the
			// file only in folder 3, a request for 5 checks 5, then 4, then reads 3. A non-numeric
			// version makes parseInt throw here.
			while(!file.exists()) {
				int ver = Integer.parseInt(version);
				ver--;
				if(ver<CentralConfigServerConstants.MINIMUM_VERSION) {
					throw new Exception("Version folder not found for " + fileName);
				}
				version = ""+ver;
				fullPath = envPath + File.separator + version + File.separator + fileName;
				file = new File(fullPath);
			}
		}

		logDebug("Fetching : " + fileName + " at " + fullPath);
		String data = "";
		try {
			Path safePath;
			// The path is checked against the same root it was built from: the store for version
			// folders, the lib or release folder otherwise.
			if (versionFolders != null && versionFolders.length != 0) {
				safePath = assertUnderBase(fullPath);
			} else {
				safePath = assertUnderLib(fullPath);
			}
			// The resolved path returned by the check is read, not the original string, and bytes
			// are decoded with the platform default charset.
			data = new String(Files.readAllBytes(safePath));
		} catch (SecurityException e) {
			logError(e);
			throw e;
		} catch (IOException e) {
			// The error is only logged, so callers get "" and cannot tell a failed read from an
			// empty file.
			logError(e);
		}
		return data;
	}

	/**
	 * Runs folder creation with this class's own permissions; any failure is printed and otherwise
	 * ignored.
	 */
	private static void createEnvFolderIfNotExist(String server, String profile) {
		try {
			AccessController.doPrivileged(new PrivilegedExceptionAction() {
				@Override
				public Object run() throws Exception {
					_createEnvFolderIfNotExist(server, profile);
					return null;
				}
		   });
		} catch (PrivilegedActionException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Creates the base, server and environment folders one level at a time, because mkdir creates
	 * only the last element. Seeding happens only on the call that creates the environment folder.
	 */
	private static void _createEnvFolderIfNotExist(String server, String profile) throws IOException {
		String fullPath = CentralConfigServerConstants.NEO_FILES_FOLDER_CONTEXT;//Base folder
		if(!new File(fullPath).exists()) {
			assertUnderBase(fullPath);
			logDebug("Creating folder : " + fullPath);
			new File(fullPath).mkdir();
		}
		
		fullPath = CentralConfigServerConstants.NEO_FILES_FOLDER_CONTEXT + File.separator + server;//Server folder
		if(!new File(fullPath).exists()) {
			assertUnderBase(fullPath);
			logDebug("Creating folder : " + fullPath);
			new File(fullPath).mkdir();
		}
		
		fullPath =  fullPath + File.separator + profile;//Profile folder
		if(!new File(fullPath).exists()) {
			assertUnderBase(fullPath);
			logDebug("Creating folder : " + fullPath);
			new File(fullPath).mkdir();
		}else{
			// An existing environment is left as it is, which keeps the seeding below to a single
			// time per environment.
			return;
		}

		String newVersionFolderPath =  fullPath + File.separator + CentralConfigServerConstants.MINIMUM_VERSION;
		assertUnderBase(newVersionFolderPath);
		File newVersionFileFolder = new File(newVersionFolderPath);//Version folder
		logDebug("Creating folder : " + newVersionFileFolder);
		newVersionFileFolder.mkdir();

		// Each settings file is copied on its own and failures are logged per file, so one missing
		// released file does not stop the rest.
		for(String cffilestr : CentralConfigClientUtil.cfSettingsFiles) {
			try {
				String rLocation = getReleasedFilesLocation();
				if (cffilestr.equals("jvm.config")) {
					// jvm.config is taken from the bin folder next to lib rather than from the
					// released files folder.
					rLocation = getLib() + File.separator +".." + File.separator  + "bin"+File.separator;
				}
				if(cffilestr.equals("quartz.properties")){
					rLocation = rLocation + File.separator + "quartz" + File.separator;
				}
				logDebug("Released files location : " + rLocation );
				File rLocationSettingFile = new File(rLocation + File.separator +cffilestr);
				// copyFile skips any name that neither starts with "neo" nor appears in
				// allowedNonNeoFiles.
				copyFile(rLocationSettingFile, new File(newVersionFileFolder.getAbsolutePath() + File.separator + cffilestr));
			} catch (Exception e) {
				logError(e);
			}
		}
	}
	
	/**
	 * Returns "0" when the environment folder is missing or holds no numeric folders.
	 */
	public static String getLatestVersion(String server, String profile) {
		server = sanitizePathSegment(server, "server");
		profile = sanitizePathSegment(profile, "profile");
		
		String fullPath = CentralConfigServerConstants.NEO_FILES_FOLDER_CONTEXT + File.separator + server + File.separator + profile;
		String[] versionFolders = new File(fullPath).list();
		return CentralConfigServerUtil.getLatestVersion(versionFolders);
	}

	/**
	 * A true result means reject. It is also true when either side cannot be fetched or parsed as
	 * a WDDX map. A missing key counts as "", so stored "false" against incoming "FALSE " passes,
	 * while incoming "true" rejects.
	 */
	private static boolean changesProtectedSecurityConfig(String server, String environment,
			String fileName, String incomingContent) {

		Map<?, ?> incoming = deserializeWddxToMap(incomingContent);
		if (incoming == null) {
			return true;
		}
		String currentContent;
		try {
			// "-1" compares against the latest stored version, found through the same fallback
			// that reads use.
			currentContent = fetchCFSettingFile(server, environment, "-1", fileName);
		} catch (Exception e) {
			logError(e);
			return true;
		}
		Map<?, ?> current = deserializeWddxToMap(currentContent);
		if (current == null) {
			return true;
		}
		for (String key : PROTECTED_NEO_SECURITY_KEYS) {
			String incomingStr = (incoming.get(key) == null) ? "" : String.valueOf(incoming.get(key)).trim();
			String currentStr  = (current.get(key) == null)  ? "" : String.valueOf(current.get(key)).trim();
			if (!incomingStr.equalsIgnoreCase(currentStr)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Gives null for null or empty input, for a parse error, or when the top-level value is not a
	 * map.
	 */
	private static Map<?, ?> deserializeWddxToMap(String xmlContent) {
		if (xmlContent == null || xmlContent.isEmpty()) {
			return null;
		}
		try {
			Object parsed = new WddxDeserializer().deserialize(
					new InputSource(new StringReader(xmlContent)));
			return (parsed instanceof Map<?, ?>) ? (Map<?, ?>) parsed : null;
		} catch (Exception e) {
			logError(e);
			return null;
		}
	}

	/**
	 * Returns the stored version number, "-2" when the content is unchanged, or null when the
	 * payload is rejected, a path segment is invalid, or the privileged store fails.
	 */
	public static String storeCFSettingFile(String server, String currentEnvironment,String environmentToLoadFrom,String versionToLoad,String fileName, String content, int serverId, String username,String key, String value, final String oldvalue, final String car) {
		try {
			String sanitizedServer = sanitizePathSegment(server, "server");
			String sanitizedEnvironment = sanitizePathSegment(currentEnvironment, "environment");
			String sanitizedLoadProfile = sanitizePathSegment(environmentToLoadFrom, "environmentToLoadFrom");
			String sanitizedVersion = sanitizePathSegment(versionToLoad, "version");
			String sanitizedFileName = sanitizePathSegment(fileName, "fileName");

			// The protected-key check runs before the privileged, synchronized store and does its
			// own fetch of the current file.
			if ("neo-security.xml".equalsIgnoreCase(sanitizedFileName)
					&& changesProtectedSecurityConfig(sanitizedServer, sanitizedEnvironment, sanitizedFileName, content)) {
				logError(new Exception(
						"Rejected neo-security.xml store: payload changes a protected security setting "
						+ "(rds.enabled / rds.security.enabled / allowedAdminIPList) from server=" + sanitizedServer));
				return null;
			}

			// Any exception thrown inside run() reaches the catch below wrapped in
			// PrivilegedActionException.
			return (String) AccessController.doPrivileged(new PrivilegedExceptionAction() {
				@Override
				public Object run() throws Exception {
					return _storeCFSettingFile(sanitizedServer, sanitizedEnvironment, sanitizedLoadProfile, sanitizedVersion, sanitizedFileName, content, serverId, username, key, value, oldvalue, car);
				}
			});
		} catch (PrivilegedActionException e) {
			e.printStackTrace();
			logError(e);
			return null;
		} catch (InvalidPathException e) {
			e.printStackTrace();
			logError(e);
			return null;
		}
	}

	// Canonical base directory for the CCS store; computed once, symlink-resolved.
	private static Path resolveNeoBasePath() {
		// A relative constant is resolved against the working directory at class-initialization
		// time.
		Path p = Paths.get(CentralConfigServerConstants.NEO_FILES_FOLDER_CONTEXT)
				.toAbsolutePath().normalize();
		try {
			// toRealPath() resolves each symlink component, giving the true
			// filesystem path. If the directory does not yet exist, fall back
			// to the normalized path.
			return p.toRealPath();
		} catch (IOException e) {
			return p;
		}
	}

	/**
	 * Rejects null or blank input, then rejects any normalized value containing "..", "/" or "\",
	 * so only a single name is returned. For example, "a/../b" normalizes to "b" and is accepted,
	 * "a/b" is rejected, and "x..y" is rejected too. Paths.get itself may throw
	 * InvalidPathException for characters the platform does not allow.
	 */
	private static String sanitizePathSegment(String segment, String paramName) throws InvalidPathException {
		if (segment == null || segment.trim().isEmpty()) {
			throw new InvalidPathException(segment != null ? segment : "null", paramName + " cannot be null or empty");
		}
		
		String normalized = Paths.get(segment).normalize().toString();
		
		if (normalized.contains("..") || normalized.contains("/") || normalized.contains("\\")) {
			throw new InvalidPathException(segment, "Invalid " + paramName + " - path traversal detected");
		}
		
		return normalized;
	}

	private static Path assertUnderBase(String fullPath)
			throws SecurityException, IOException {
		return assertUnderAllowedBase(fullPath, NEO_BASE_PATH, "CCS store");
	}

	/**
	 * The lib base is resolved on every call because getReleasedFilesLocation switches to the
	 * store's release folder whenever lib is missing.
	 */
	private static Path assertUnderLib(String fullPath)
			throws SecurityException, IOException {
		String libFolder = getReleasedFilesLocation();
		Path libBase = Paths.get(libFolder).toAbsolutePath().normalize();
		try {
			libBase = libBase.toRealPath();
		} catch (IOException ignored) {
			// lib folder might not exist yet; use normalized path
		}
		return assertUnderAllowedBase(fullPath, libBase, "CF lib directory");
	}

	/**
	 * Returns the resolved path, which callers use for their reads so that the path checked is the
	 * path opened.
	 */
	private static Path assertUnderAllowedBase(String fullPath, Path allowedBase, String label)
			throws SecurityException, IOException {
		// Step 1 – lexically normalize the absolute path.
		Path p = Paths.get(fullPath).toAbsolutePath().normalize();

		// Step 2 – walk up to the deepest existing ancestor, then call toRealPath()
		// on that ancestor to resolve any symlinks, then re-append the remaining
		// non-existent tail so we have a fully-resolved target path.
		Path existing = p;
		// NOFOLLOW_LINKS makes a dangling link count as existing; toRealPath below then fails on
		// it with an IOException that propagates.
		while (existing != null && !Files.exists(existing, LinkOption.NOFOLLOW_LINKS)) {
			existing = existing.getParent();
		}
		Path realTarget;
		// If nothing but the root exists, there are no links to resolve.
		if (existing == null || existing.equals(p.getRoot())) {
			// Nothing on disk yet; use the lexically-normalized path.
			realTarget = p;
		} else if (existing.equals(p)) {
			// The full path already exists; just resolve symlinks directly.
			realTarget = p.toRealPath();
		} else {
			// Some portion of the path exists; resolve that part, then reattach
			// the not-yet-created tail.
			Path existingReal = existing.toRealPath();
			// Example: for /s/srv/env/7/f where only /s/srv/env exists, the tail 7/f is appended
			// to the real path of /s/srv/env.
			Path tail = existing.relativize(p);
			realTarget = existingReal.resolve(tail);
		}

		// Step 3 – verify the fully-resolved path is still under the allowed base.
		if (!realTarget.startsWith(allowedBase)) {
			logger.debug("Path traversal via symlink detected - resolved path is outside " + label
					+ ": " + realTarget);
			throw new SecurityException("Path traversal detected: path is outside " + label);
		}
		return realTarget;
	}

	/**
	 * Synchronized on the class, so stores run one at a time and the shared time and migration map
	 * are updated under this lock. Returns the version written, "1" when the values are equal,
	 * "-2" when the content is unchanged, or null when a path check fails.
	 */
	public static synchronized String _storeCFSettingFile(String server, String currentEnvironment,String environmentToLoadFrom,String versionToLoad,String fileName, String content, int serverId, String username,String key, String value, String oldvalue, String car) {
		logDebug("Store for : " + server + "," + currentEnvironment + "," + environmentToLoadFrom + "," + versionToLoad + ","+fileName + "," + key);
		// Returned as-is when valuesAreEqual reports no change, without touching the disk.
		String version = "1";
		//Do not store as there is no difference in oldvalue and newvalue
		if(valuesAreEqual(key,value,oldvalue)){
			return version;
		}
		
		boolean newVersion = false;
		long ctime = System.currentTimeMillis();
		long diff = ctime - time ;//Time since the last stored change
		// Stores within two seconds of the last changing store share a version. With time 10000, a
		// store at 11500 reuses the latest version and one at 12500 opens a new one.
		if(diff > 2 * 1000 ) {
			newVersion = true;
		}
		logDebug("Time diff : " + key + " " + diff);
		
		// Boolean.valueOf gives true only for "true" in any case; null or any other text gives
		// false.
		Boolean carCurrent = Boolean.valueOf(car);
		Boolean carOld = carMigrationStatusMap.get(serverId);
		// first change for serverId... 
		if (null == carOld ||  !carOld ) {
			if (carCurrent) {
				newVersion = true;//only when car enabled check 
			}
		}
		
		// While the flag stays true, every store reuses the latest version even past two seconds;
		// a change from true to false forces a new one.
		if (carOld != null && carOld) {//car old enabled
			if (!carCurrent) {//car disabled but car enabled in last changes
				newVersion = true;
			}else {
				newVersion = false;
			}
		}
		createEnvFolderIfNotExist(server, currentEnvironment);
		String fullpath = CentralConfigServerConstants.NEO_FILES_FOLDER_CONTEXT + File.separator + server + File.separator + currentEnvironment ;
		File file = new File(fullpath);
		String[] versionFolders = file.list();
		// When the folder lists no numeric names this is 0, which later makes the released files
		// folder the source.
		int latestVersion = Integer.parseInt(CentralConfigServerUtil.getLatestVersion(versionFolders));
		
 		if(newVersion){
			// new change has been done
			version = ""+(latestVersion + 1);
		}else {
			version = "" + latestVersion;
		}
		logDebug("Create new version : " + newVersion + ". Version : " + version);
		
		boolean copyFiles = true;
		// When loading from this environment's latest version, the new folder gets only the
		// changed file; reads of the other files fall back to older versions.
		if(currentEnvironment.equals(environmentToLoadFrom) && versionToLoad.equals("-1")){
			copyFiles = false;
		}
		logDebug("Copy files : " + copyFiles);
		
		String currentFileData = "";
		try{
			// The content before this store, found through the same version fallback; it stays ""
			// if the fetch fails.
			currentFileData = fetchCFSettingFile(server, currentEnvironment, "-1", fileName);
		}catch(Exception e2) {
			logError(e2);
		}
		// Identical content returns before the time and migration map are updated, so it does not
		// extend the two-second window.
		if(currentFileData.equals(content)) {
			return "-2";
		}
		logDebug("Content has changed");
		time = ctime;
		carMigrationStatusMap.put(serverId, carCurrent);
		// These steps fill missing values for the audit and change records. Both missing gives "",
		// a missing old value gives "ADDITION" and a missing new value gives "DELETION"; the text
		// "null" counts as missing. Afterwards neither value is null.
		if(isNull(value) && isNull(oldvalue)){
			value = "";
			oldvalue = "";
		}
		
		if(!isNull(value) && isNull(oldvalue)){
			oldvalue = "ADDITION";
		}
		
		if(isNull(value) && !isNull(oldvalue)){
			value = "DELETION";
		}
		
		// "copy" is a placeholder for the full new file content, and for oldvalue the full
		// previous content.
		if(value.equals("copy")){
			value = content;
		}
		
		if(oldvalue.equals("copy")){
			oldvalue = currentFileData;
		}
		auditLog(server,currentEnvironment,fileName,username,key,value,oldvalue);

		// Finds where the file currently lives, starting at the latest version and stepping down
		// while the file is absent, stopping at 0. A latest version of 0 means the released files
		// folder.
		String currentVersionFile = "" + latestVersion;
		String currentVersionFolder = fullpath + "/" + currentVersionFile;
		if(latestVersion == 0){
			currentVersionFolder = getReleasedFilesLocation();
		}
		File cvfile = new File(currentVersionFolder + File.separator + fileName);
		
		while(!cvfile.exists() && Integer.parseInt(currentVersionFile) > 0){
			currentVersionFile = ""+(Integer.parseInt(currentVersionFile) - 1);
			currentVersionFolder = fullpath + "/" + currentVersionFile;
			cvfile = new File(currentVersionFolder + File.separator + fileName);
		}
		
		try {
			if(latestVersion == 0){
				assertUnderLib(currentVersionFolder);
			} else {
				// Only the store case checks the file itself; the released case checks the folder.
				assertUnderBase(currentVersionFolder + File.separator + fileName);
			}
		} catch (SecurityException | IOException e1) {
			logError(e1);
			return null;
		}
		
		// This folder already exists when the latest version is reused, and then no seeding
		// happens.
		String versionfullpath = fullpath + File.separator + version;
		file = new File(versionfullpath);
		logDebug("Version full path : " + versionfullpath);
		
		// Only a newly created version folder is seeded: first with every settings file from the
		// load source, when copying is on, then with the changed file from its current location,
		// which overwrites the earlier copy.
		if(!file.exists()){
			try {
				assertUnderBase(versionfullpath);
			} catch (SecurityException | IOException e1) {
				logError(e1);
				return null;
			}
			file.mkdir();
			try {
				if(copyFiles){
					for(String cffilestr : CentralConfigClientUtil.cfSettingsFiles) {
						try {
							// Resolves each file from the requested environment and version,
							// falling back through older versions and then the released folder.
							File rFile = findFileRecursively(server,environmentToLoadFrom,versionToLoad,cffilestr,versionfullpath);//VToLoad is the version folder as source for loading settings
							copyFile(rFile, new File(versionfullpath + File.separator + cffilestr));
						} catch (Exception e) {
							logError(e);
						}
					}
				}
				if(latestVersion == 0){
					// The whole released folder is copied, still filtered by copyFile's name rule.
					copyDirectory(new File(currentVersionFolder), new File(versionfullpath));
				}else{
					copyFile(new File(currentVersionFolder + File.separator + fileName), new File(versionfullpath + File.separator + fileName));
				}
			} catch (IOException e) {
				logError(e);
			}
		}
		String filefullpath = versionfullpath + File.separator + fileName;
		file = new File(filefullpath);
		try {
			assertUnderBase(filefullpath);
		} catch (SecurityException | IOException e1) {
			logError(e1);
			return null;
		}
		if(!file.exists()){
			try {
				file.createNewFile();
			} catch (IOException e) {
				logError(e);
			}
		}
		if(!currentFileData.equals(content)){
			// The change record is appended before the broadcast, and the broadcast reads the
			// saved file back from disk.
			saveFile(content, filefullpath);
			saveVersionChanges(versionfullpath,fileName,username,key,value,oldvalue);
			broadCast(fileName,serverId,filefullpath);
		}
		return version;
	}
	
	/**
	 * Returns true only when the store can be skipped. Keys starting with "cfsetup_" and the names
	 * listed here are always stored, as is a change with a missing value. Otherwise values compare
	 * as text and then as numbers truncated to int: "2.0" vs "2" and "2.7" vs "2.1" both count as
	 * equal, and non-numeric text counts as different.
	 */
	private static boolean valuesAreEqual(String key, String value, String oldvalue) {
		if(key !=null && (key.startsWith("cfsetup_") || key.equals("license.properties") || key.equals("push") || key.equals("jvm.config"))){
			return false;
		}
		//This may be the first load so let this go through
		if(value==null || oldvalue == null){
			return false;
		}
		try {
			if (value.equals(oldvalue)) {
				return true;
			}
			int v1 = (int) Double.parseDouble(value);
			int v2 = (int) Double.parseDouble(oldvalue);
			if (v1 != v2) {
				return false;
			} else {
				return true;
			}
		}catch(Exception e){
			return false;
		}
	}

	/**
	 * Appends one change record to the version's change file; returns before writing anything when
	 * the key is missing. A reused version collects several records in the "changes" array, and
	 * the timestamp is overwritten on each append.
	 */
	private static void saveVersionChanges(String versionfullpath, String fileName, String username, String key, String value,
			String oldvalue) {
		JsonObject metadata = new JsonObject();
		
		if(isNull(key)){
			return;
		}
		
		JsonObject changeObj = new JsonObject();
		changeObj.put("key",key);
		changeObj.put("filename",fileName);
		changeObj.put("username",username);
		changeObj.put("value",value);
		changeObj.put("oldvalue",oldvalue);
		
		String changeFile = versionfullpath + File.separator + CentralConfigServerConstants.VERSION_CHANGE_DIFF_FILE;
		Path safeChangeFile;
		try {
			// The checked path is used for the read below, while the write uses the string path.
			safeChangeFile = assertUnderBase(changeFile);
		} catch (SecurityException | IOException e1) {
			logError(e1);
			return;
		}
		if(!new File(changeFile).exists()){
			try {
				new File(changeFile).createNewFile();
			} catch (IOException e) {
				logError(e);
			}
		}
	
		String data = null;
		try {
			data = new String(Files.readAllBytes(safeChangeFile));
		} catch (IOException e) {
			logError(e);
		}
		
		JsonArray changes = new JsonArray();

		// An empty or unreadable file starts a fresh metadata object; otherwise the existing array
		// is extended.
		if(data!=null&&data.length()>0){
			metadata = new JsonObject(data);
			changes = metadata.getJsonArray("changes");
		}

		changes.put(changeObj);
		metadata.put("changes", changes);
		// Formatted in the JVM's default locale, so the stored text varies with the host.
		metadata.put("timestamp",new Date().toLocaleString());
		saveFile(metadata.toString(), changeFile);
	}

	/**
	 * Returns an object keyed by version number for each version from the latest down to 1 that
	 * has a change file; unreadable files are logged and skipped.
	 */
	public static JsonObject getVersionChanges(String server, String env) {
		server = sanitizePathSegment(server, "server");
		env = sanitizePathSegment(env, "environment");
		
		String latestVersion = getLatestVersion(server,env);
		int iLatestVersion = Integer.parseInt(latestVersion);
		JsonObject jObj = new JsonObject();
		for(int i = iLatestVersion;i>0;i--){
			String fullpath = CentralConfigServerConstants.NEO_FILES_FOLDER_CONTEXT + File.separator + server + File.separator + env;
			String changeFile = fullpath + File.separator + i + File.separator + CentralConfigServerConstants.VERSION_CHANGE_DIFF_FILE;
			if(new File(changeFile).exists()){
				String changes = null;
				try {
					Path safeChangeFile = assertUnderBase(changeFile);
					changes = new String(Files.readAllBytes(safeChangeFile));
				} catch (SecurityException | IOException e) {
					logError(e);
					continue;
				}
				JsonObject obj = new JsonObject(changes);
				jObj.put(""+i,obj);
			}
		}
		return jObj;
	}

	/**
	 * Logs each failure and rethrows it; an IOException from path resolution becomes an
	 * InvalidPathException, so callers see only unchecked exceptions.
	 */
	public static void deleteVersion(String server, String env, String version){
		String versionFolder = null;
		try {
			server = sanitizePathSegment(server, "server");
			env = sanitizePathSegment(env, "environment");
			version = sanitizePathSegment(version, "version");
			
			versionFolder = CentralConfigServerConstants.NEO_FILES_FOLDER_CONTEXT + File.separator + server + File.separator + env + File.separator +version;
			logDebug("Delete version"+versionFolder);
			assertUnderBase(versionFolder);
			deleteDirectoryRecursively(versionFolder);
		} catch (InvalidPathException e) {
			logError(e);
			throw e;
		} catch (SecurityException e) {
			logError(e);
			throw e;
		} catch (IOException e) {
			logError(e);
			throw new InvalidPathException(versionFolder != null ? versionFolder : "", "Failed to resolve real path for version folder: " + e.getMessage());
		}
	}
	
	/**
	 * Runs the recursive delete with this class's own permissions; failures are logged.
	 */
	private static boolean deleteDirectoryRecursively(String directoryPath) {
		File directoryForDelete = new File(directoryPath);
		try {
			 PrivilegedExceptionAction action = new PrivilegedExceptionAction() {
			   public Object run() throws Exception {
				   return _deleteDirectoryRecursively(directoryForDelete);
			   }
			};
			AccessController.doPrivileged(action);
		} catch (PrivilegedActionException e) {
			logError(e);
		}
		return false;
	}

	/**
	 * Deletes the tree without following links: a root that is a link or junction is removed as an
	 * entry, and child folders whose real path leaves the root are removed without being entered.
	 * A missing root counts as done.
	 */
	private static boolean _deleteDirectoryRecursively(File directoryForDelete) {
		Path root = Paths.get(directoryForDelete.getAbsolutePath());
		try {
			if (!Files.exists(root, LinkOption.NOFOLLOW_LINKS)) {
				return true;
			}
			// Explicitly refuse to recurse into junctions/reparse-points.
			// If the root is a reparse point (symlink or junction), it is
			// deleted in-place without traversal.
			if (isReparsePoint(root)) {
				Files.delete(root);
				return true;
			}
			// Capture the canonical root for child-escape detection.
			final Path realRoot = root.toRealPath();
			Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
				@Override
				public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
					Path realDir;
					try {
						realDir = dir.toRealPath();
					} catch (IOException e) {
						// Cannot resolve directory - suspicious; delete it and skip without traversal.
						Files.delete(dir);
						return FileVisitResult.SKIP_SUBTREE;
					}
					if (!realDir.startsWith(realRoot)) {
						// Child escaped the root (e.g. junction nested inside the version folder).
						Files.delete(dir);
						return FileVisitResult.SKIP_SUBTREE;
					}
					return FileVisitResult.CONTINUE;
				}

				@Override
				public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
					// walkFileTree does not follow symlinks by default; Files.delete()
					// removes the entry (link) itself without touching the target.
					Files.delete(file);
					return FileVisitResult.CONTINUE;
				}

				@Override
				public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
					// An error while listing the directory ends the walk rather than leaving a
					// partly deleted folder unreported.
					if (exc != null) {
						throw exc;
					}
					// Children are visited first, so each directory is empty by the time it is
					// deleted here.
					Files.delete(dir);
					return FileVisitResult.CONTINUE;
				}
			});
			return true;
		} catch (IOException e) {
			logError(e);
			return false;
		}
	}

	/**
	 * Returns {@code true} if {@code p} is a symbolic link or directory junction.
	 *
	 * <p>Besides {@link Files#isSymbolicLink}, the resolved parent joined with the
	 * file name is compared against the real path of {@code p}: if they differ,
	 * the entry is a reparse point and must be treated as a link.
	 */
	private static boolean isReparsePoint(Path p) {
		try {
			if (Files.isSymbolicLink(p)) {
				return true;
			}
			// Lexical vs. real: for a plain directory these match; for a junction
			// the real path diverges (the junction redirects to another location).
			Path parent = p.toAbsolutePath().getParent();
			if (parent == null) {
				return false;
			}
			// Resolve the parent first, then append the final name to compare
			// canonical forms.
			Path expected = parent.toRealPath().resolve(p.getFileName());
			// Example: a junction at /store/s/e/j redirecting to /other gives an expected path of
			// /store/s/e/j but a real path of /other, so it is treated as a link.
			return !expected.equals(p.toRealPath());
		} catch (IOException e) {
			// If we cannot resolve it, treat it as suspicious.
			return true;
		}
	}

	/**
	 * POSTs the action with an empty body to every node. clus and env appear only in the debug
	 * log, and the result is always "". makePost logs its own failures, but a node entry missing a
	 * required field throws and stops the loop for the remaining nodes.
	 */
	public static String doAction(String clus, String env, int serverId, String action, String param) {
		logDebug("Do action " + clus + "," + env + "," + action + "," + param);
		try {
			JsonArray nodes = getNodes();
			for (int i = 0; i < nodes.length(); i++) {
				JsonObject jobj = nodes.getJsonObject(i);
				String sk = jobj.getString("ccssecretkey");
				String server = jobj.getString("server");
				String port = jobj.getString("port");
				String jee = jobj.optString("jeecontext", "");
				String address = getAddress(server, jee, port);
				String protocol = getProtocol(jobj);
				String url = protocol + address + "/" + CentralConfigServerConstants.REFRESH_CONTEXT + "?action="
						+ action + "&serverid=" + serverId + "&param1=" + param + "&secretkey=" + sk;

				makePost(url, "");
			}
		} catch (Exception e) {
			logError(e);
		}
		return "";
	}

	/**
	 * The literal text "null" counts as missing, since values can arrive as text.
	 */
	private static boolean isNull(String value){
		return ((value == null) || ("null".equals(value)));
	}
	
	/**
	 * Logs at info level only when the log level is "audit" or "debug", skipping missing keys and
	 * new entries whose value is "false" or empty.
	 */
	private static void auditLog(String server, String currentEnvironment, String file, String username, String key,String value,String oldvalue){
		if(CentralConfigServerManager.logLevel.equals("audit") || CentralConfigServerManager.logLevel.equals("debug")){
			if(key == null || key.equals("null")){
				return;
			}
			
			if((value.equals("false") && oldvalue.equals("null")) || (value.equals("") && oldvalue.equals("null"))){
				return;
			}
			
			logger.info("Server : " + server +"," +"Env : " + currentEnvironment + "," + "filename : " + file + "," +"Author : " + username + ", key : " + key + ", oldvalue : " + oldvalue + ", value:" + value );
		}
	}
	
	public static void logError(Exception  e ){
		logger.error(e);
	}
	
	/**
	 * Gated by the manager's log level as well as the logger's own configuration.
	 */
	private static void logDebug(String e ){
		if(CentralConfigServerManager.logLevel.equals("debug")){
			logger.debug(e);
		}
	}
	
	/**
	 * Prefers the lib folder and falls back to the store's release folder. The trailing separator
	 * means callers that add another one get a doubled separator, which the normalize calls in the
	 * path checks remove.
	 */
	private static String getReleasedFilesLocation(){
		String folder = getLib() + File.separator;
		if(!new File(folder).exists()){
			folder = CentralConfigServerConstants.NEO_FILES_FOLDER_CONTEXT + File.separator + CentralConfigServerConstants.RELEASE_FOLDER + File.separator;
		}
		return folder;
	}
	
	/**
	 * Finds the source for one settings file: starts at loadVersion ("-1" means latest), steps
	 * down to MINIMUM_VERSION, then uses the released file. The result is checked against the root
	 * it came from, but may not exist; copying it then throws, and the caller catches that.
	 */
	private static File findFileRecursively(String server,String loadProfile, String loadVersion, String cffilestr,String fullpath) throws Exception{
		File cffile;
		
		if(loadVersion.equals("-1")){
			loadVersion = getLatestVersion(server,loadProfile);
		}
		
		String icurrentVersionFile = loadVersion;
		String loadFolder = CentralConfigServerConstants.NEO_FILES_FOLDER_CONTEXT + File.separator + server + File.separator + loadProfile;
		String icurrentVersionFolder = loadFolder + File.separator + loadVersion;
		cffile = new File(icurrentVersionFolder + File.separator + cffilestr);
		boolean fromLib = false;
		while(!cffile.exists()){
			int ver = Integer.parseInt(icurrentVersionFile);
			ver--;
			// At or above the minimum, the next lower version is tried; below it, the loop
			// switches to the release folder.
			if(ver>=CentralConfigServerConstants.MINIMUM_VERSION){
				icurrentVersionFile = ""+ver;
				icurrentVersionFolder = loadFolder + "/" + icurrentVersionFile;
				cffile =  new File(icurrentVersionFolder + File.separator + cffilestr);
				continue;
			}else{
				// pick up file from release folder
				String releaseFolder = getReleasedFilesLocation() ;
				String releaseFile = releaseFolder + File.separator + cffilestr;
				logDebug("Loading settings from : " + releaseFile + " as " + icurrentVersionFolder + " does not exist");
				assertUnderLib(releaseFile);
				cffile = new File(releaseFile);
				fromLib = true;
				break;
			}
		}
		if(!fromLib) {
			assertUnderBase(cffile.getAbsolutePath());
		}
		return cffile;
	}
	
	/**
	 * Returns the largest numeric name, ignoring non-numeric ones, or "0" for null or no numbers.
	 * For example, ["1","10","2","tmp"] gives "10", compared as numbers, not text.
	 */
	private static String getLatestVersion(String[] versionFolders) {
		int v = 0;
		if(null != versionFolders){
			for (String versionFolder : versionFolders) {
				try {
					int parsed = Integer.parseInt(versionFolder);
					if (parsed > v) {
						v = parsed;
					}
				} catch (NumberFormatException e) {
					// Ignore any non-numeric entry (e.g. a sibling file)
					// instead of failing.
					logDebug("Ignoring non-numeric version folder: " + versionFolder);
				}
			}
		}
		return ""+v;
	}
	
	/**
	 * FileWriter creates or truncates the file and uses the default charset; errors are only
	 * logged, so callers continue as if the save worked.
	 */
	private static void saveFile(String data, String path) {
		logDebug("Saving file " + path);
		FileWriter fw = null;
		try {
			fw = new FileWriter(path);
			fw.write(data);
			fw.close();
		} catch (IOException e) {
			logError(e);
		}finally {
			try {
				if(null != fw) {
					fw.close();
				}
			} catch (IOException e) {
				logError(e);
			}			
		}
	}

	public static void addDiscoveredNodes(String node) {
		CentralConfigServerManager.addDiscoveredNode(node);
	}
	
	/**
	 * Reads a JSON array of nodes from config/nodes.txt under the working directory if present,
	 * else from nodes.properties in the lib config folder. Either file is read only if its
	 * resolved path lies under the lib base. Each entry's ccssecretkey is replaced by its
	 * decrypted value, or "" when decryption gives null.
	 */
	public static JsonArray getNodes() {
		String nodes = "config/nodes.txt";
		JsonArray jary = new JsonArray();
		if(!new File(nodes).exists()){
			nodes =  getLib() + File.separator + CentralConfigServerConstants.CONFIG_FOLDER + File.separator+ "nodes.properties";
		}
		if(new File(nodes).exists()){
			String nodesstr = "";
			try {
				Path safeNodes = assertUnderLib(nodes);
				nodesstr = new String(Files.readAllBytes(safeNodes));
				if(nodesstr.length()>0){
					jary = new JsonArray(nodesstr);
					for (int i = 0; i < jary.length(); i++) {
						JsonObject jobj = jary.getJsonObject(i);
						String decrypted = CentralConfigSecretCodec.decrypt(jobj.getString("ccssecretkey"));
						jobj.put("ccssecretkey", decrypted == null ? "" : decrypted);
					}
				}
			} catch (SecurityException e) {
				logError(e);
			} catch (IOException e) {
				logError(e);
			}
		}
		return jary;
	}
	
	/**
	 * Space-separated addresses with a trailing space, or "" when all nodes answered.
	 */
	public static String getDownNodes() {
		String dn = "";
		for(String downnode : downNodes) {
			dn = dn + downnode + " ";
		}
		return dn;
	}
	
	/**
	 * GETs the status action on each node. Any exception marks the node down, but the HTTP status
	 * is not examined, so any response counts as up.
	 */
	private static void isAnyNodeDown() {
		Set<String> idownNodes = new HashSet<String>();
		try {
			JsonArray nodes = getNodes();
			logDebug("Checking node " + nodes.toString());

			for (int i = 0; i < nodes.length(); i++) {
				JsonObject jobj = nodes.getJsonObject(i);
				jobj.getString("ccssecretkey");
				String server = jobj.getString("server");
				String port = jobj.getString("port");
				String jee = jobj.optString("jeecontext", "");
				String address = getAddress(server, jee, port);
				String serverProtocol = getProtocol(jobj);
				String url = serverProtocol + address + "/" + CentralConfigServerConstants.REFRESH_CONTEXT + "?action=serverstatus";
				logDebug("Checking status " + url);

				HttpGet get = new HttpGet(url);
				try (CloseableHttpClient httpClient = CentralConfigClientUtil.getHttpClient();
						CloseableHttpResponse response = httpClient.execute(get)) {
					// The body is read only so that the response is fully consumed before closing.
					EntityUtils.toString(response.getEntity());
				} catch (Exception ex) {
					idownNodes.add(address);
					logDebug(address + " is down");
					logError(ex);
				}
			}
			// Only reached when the node list loads and the loop finishes; otherwise the previous
			// set stays.
			downNodes = idownNodes;
		} catch (Exception e) {
			logError(e);
		}
	}

	/**
	 * POSTs the saved file's full content to every node, naming the file and server id in the
	 * query string. makePost catches each node's errors, so only a failed read or a malformed node
	 * entry stops the remaining sends.
	 */
	private static void broadCast(String fileName,int serverId,String fullpath) {
		try {
			Path safePath = assertUnderBase(fullpath);
			String fileContent = new String(Files.readAllBytes(safePath));

			JsonArray nodes = getNodes();
			logDebug("Broadcast to " + nodes.toString());
			for(int i=0;i<nodes.length();i++){
				JsonObject jobj = nodes.getJsonObject(i);
				String sk = jobj.getString("ccssecretkey");
				String server = jobj.getString("server");
				String port = jobj.getString("port");
				String jee = jobj.optString("jeecontext");
				String address = CentralConfigServerUtil.getAddress(server,jee,port);
				String protocol = CentralConfigServerUtil.getProtocol(jobj);
				String url = protocol + address+"/" + CentralConfigServerConstants.REFRESH_CONTEXT + "?" + CentralConfigServerConstants.MODULE + "=" + fileName+"&serverid="+serverId + "&secretkey=" + sk;
				logDebug("Broadcasting to "+ address);
						
				CentralConfigServerUtil.makePost(url, fileContent);
			}
		} catch (Exception e) {
			logError(e);
		}
	}

	public static String getProtocol(JsonObject jsonObject) {
		// A missing or false sslenabled gives http.
		return jsonObject.optBoolean("sslenabled") ? "https://" : "http://";
	}

	/**
	 * Example: server "h", port "8500" and context "cf" give "h:8500/cf"; an empty port gives
	 * "h/cf".
	 */
	public static String getAddress(String server, String jee, String port) {
		String address = "";
		if(port.length()==0) {
			address = server;
		}else {
			address = server+":"+port;
		}
		if(jee!=null && jee.length()>0){
			address = address+"/"+jee;
		}
		return address;
	}

	/**
	 * Returns the third colon-separated field, so "a:b:c" gives "c"; fewer than three fields
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public static String getSecretkey(String str) {
		String[] split = str.split(":");
		return split[2];
	}

	/**
	 * Opens a new client per call and discards the response body after reading it; errors are only
	 * logged.
	 */
	public static void makePost(String url,String data) {
		HttpPost post = new HttpPost(url);
		try {
			post.setEntity(new StringEntity(data, "text/plain", "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			logError(e);
		}
		try (CloseableHttpClient httpClient = CentralConfigClientUtil.getHttpClient();
				CloseableHttpResponse response = httpClient.execute(post)) {
			EntityUtils.toString(response.getEntity());
		} catch (Exception ex) {
			logError(ex);
		}
	}

	/**
	 * Returns the response body, or "" on any error.
	 */
	public static String makeGet(String url) {
		HttpGet get = new HttpGet(url);
		String content = "";
		try (CloseableHttpClient httpClient = CentralConfigClientUtil.getHttpClient();
				CloseableHttpResponse response = httpClient.execute(get)) {
			content = EntityUtils.toString(response.getEntity());
		} catch (Exception ex) {
			logError(ex);
		}
		return content;
	}
	
	/**
	 * Copies a tree, skipping symbolic links, other non-regular entries and folders whose real
	 * path leaves the source. A missing source does nothing, and a link root throws. Files pass
	 * copyFile's name filter, so created folders may stay empty.
	 */
	private static void copyDirectory(File sourceDirectory, File destinationDirectory) throws IOException {
		Path src = Paths.get(sourceDirectory.getAbsolutePath());
		Path dst = Paths.get(destinationDirectory.getAbsolutePath());

		// Refuse to copy from a reparse point (symlink or junction) at the root level.
		if (!Files.exists(src, LinkOption.NOFOLLOW_LINKS)) {
			return;
		}
		if (isReparsePoint(src)) {
			throw new IOException("Refusing to copy from reparse-point root: " + src);
		}

		final Path realSrc = src.toRealPath();

		if (!Files.exists(dst)) {
			Files.createDirectory(dst);
		}

		Files.walkFileTree(src, new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
				// Verify this child directory's real path stays under realSrc before descending.
				Path realDir;
				try {
					realDir = dir.toRealPath();
				} catch (IOException e) {
					logDebug("Skipping unresolvable directory during copy: " + dir);
					return FileVisitResult.SKIP_SUBTREE;
				}
				if (!realDir.startsWith(realSrc)) {
					logDebug("Skipping reparse-point child during copy: " + dir + " -> " + realDir);
					return FileVisitResult.SKIP_SUBTREE;
				}
				// The root maps to dst, which was already created above.
				if (!dir.equals(src)) {
					Path target = dst.resolve(src.relativize(dir));
					if (!Files.exists(target)) {
						Files.createDirectory(target);
					}
				}
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
				// Skip symlinks and junctions encountered as individual files - they reference
				// content outside the walked tree and must not be materialised into the destination.
				if (attrs.isSymbolicLink() || attrs.isOther()) {
					logDebug("Skipping non-regular entry during copy: " + file);
					return FileVisitResult.CONTINUE;
				}
				Path target = dst.resolve(src.relativize(file));
				copyFile(file.toFile(), target.toFile());
				return FileVisitResult.CONTINUE;
			}
		});
	}
	
	/**
	 * Non-directories and link roots are copied as single files, still under copyFile's name
	 * filter; real directories are copied recursively.
	 */
	public static void copyDirectoryCompatibityMode(File source, File destination) throws IOException {
		if (!source.isDirectory() || isReparsePoint(source.toPath())) {
			copyFile(source, destination);
		} else {
			copyDirectory(source, destination);
		}
	}
	
	private static void copyFile(File sourceFile, File destinationFile) throws IOException {
		logDebug("Copying files from : " + (sourceFile.getAbsolutePath()) + " to : " + destinationFile.getAbsolutePath());
		String fileName = sourceFile.getName();
		// Files outside the allowed names are skipped silently, and callers are not told.
		if(!fileName.startsWith("neo") && !allowedNonNeoFiles.contains(fileName)){
			//skip non neo files;
			return;
		}

		Path src = sourceFile.toPath();
		Path dst = destinationFile.toPath();

		// NOFOLLOW_LINKS on both streams keeps the copy from reading through or writing through a
		// symbolic link; the destination is created or truncated, and a missing source throws
		// NoSuchFileException.
		try (InputStream in = Files.newInputStream(src, LinkOption.NOFOLLOW_LINKS);
				OutputStream out = Files.newOutputStream(dst,
						StandardOpenOption.CREATE,
						StandardOpenOption.TRUNCATE_EXISTING,
						StandardOpenOption.WRITE,
						LinkOption.NOFOLLOW_LINKS)) {
			byte[] buf = new byte[1024];
			int length;
			while ((length = in.read(buf)) > 0) {
				out.write(buf, 0, length);
			}
		}
	}

	public static String getLib() {
		return CentralConfigServerManager.getLib();
	}
	
	/**
	 * Runs the status update with this class's own permissions; failures are printed.
	 */
	public static void setServerStatus(boolean started) {
		try {
			 PrivilegedExceptionAction action = new PrivilegedExceptionAction() {
				 public Object run() throws Exception {
					 _setServerStatus(started);
					 return null;
				 }
			};
			AccessController.doPrivileged(action);
		} catch (PrivilegedActionException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Marks a started server with an empty "status" file in the lib config folder and removes the
	 * file when stopped; the results of createNewFile and delete are not checked.
	 */
	public static void _setServerStatus(boolean started) {
		logDebug("Set server status " + started);
		File file = new File(getLib() + File.separator + CentralConfigServerConstants.CONFIG_FOLDER + File.separator + "status");
		try {
			assertUnderLib(file.getPath());
		} catch (SecurityException | IOException e) {
			logError(e);
			return;
		}
		if(started){
			if(!file.exists()){
				try {
					file.createNewFile();
				} catch (IOException e) {
					logError(e);
				}
			}
		}else{
			file.delete();
		}
	}
}
