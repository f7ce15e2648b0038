/*
 * STAND-IN for the storage system device (not part of the product): a small TLS server that
 * speaks the XML command protocol of the server's socket code, so the server and its tests can be
 * run without a device. It holds its objects in memory, loaded from a data file.
 *
 * Start by hand:  java -cp <test classpath> stubs.StorageSystemStandIn [port] [data file]
 *   port:      argument, else system property "standin.port", else 0 (a free port; the port in
 *              use is printed)
 *   data file: argument, else system property "standin.data", else the resource
 *              /stubs/storage-system.xml
 * It listens on the loopback address only. Its TLS key is a self-signed key made at start-up with
 * the JDK's keytool in a temporary keystore (random password) that is deleted on exit.
 *
 * PROTOCOL (what core.communication.socket.SocketSessionCmds sends and the SAX handlers of 001
 * read)
 * - One TLS connection carries any number of commands, one after the other. A request is one
 *   element as com.obtaren.msms.CommandXMLFormmater formats it:
 *     <command id="7" type="vol_list"><option name="user" value="admin"/>
 *       <option name="password" value="..."/><option name="compress" value="yes"/>
 *       <argument name="pool" value="p1"/></command>
 *   (attribute remote_target="..." asks the system to pass the command on; the reply is then
 *   nested in one more command element).
 * - Login: every command carries the options "user" and "password"; a wrong pair is refused with
 *   code LOGIN_FAILURE_USER_FAILED_TO_LOGIN. A "readonly" user is refused create/delete/modify
 *   with code OPERATION_FORBIDDEN_FOR_USER_CATEGORY.
 * - Reply (one document, no XML declaration, followed by a newline):
 *     <command id="7"><administrator><command>
 *       <code value="SUCCESS"/><status value="0"/><status_str value="Command completed successfully"/>
 *       <last_change_index value="1005"/><changes_session_id value="..."/>
 *       <return> objects </return>
 *     </command></administrator><aserver status="DELIVERY_SUCCESSFUL"/></command>
 *   A refusal has status 1, its code (e.g. UNRECOGNIZED_COMMAND for an unknown command) and no
 *   return. With compress=yes the return element is sent as
 *   <compressed_return value="BASE64(zlib deflate of the return element's content)"/>.
 * - List commands (vol_list, pool_list, host_list, ... as the data file names them; all list
 *   commands of db.DbObjectTypeEnum are known, those without objects answer an empty return):
 *   each object is <tag id="ID"><field value="..."/>...</tag>, e.g.
 *   <volume id="1001"><name value="vol1"/><size value="17"/></volume> (a field "a.b" of the data
 *   file is the element b inside the element a; <a.b id="N" .../> puts it inside the element a
 *   with id N, e.g. the luns of a mapping). The argument named after
 *   the type's prefix (vol=, pool=, user=, ...) keeps only the object of that name; other
 *   arguments are ignored.
 * - Create / delete / modify: <prefix>_create <prefix>=NAME field=value ...,
 *   <prefix>_delete <prefix>=NAME, <prefix>_modify <prefix>=NAME field=value ...
 *   (e.g. "vol_create vol=v9 pool=p1 size=17"); a new object gets the type's defaults of the data
 *   file for the fields not given. Each change gets the next change index.
 * - xmirror_define vol=V xmirror=X smaster_target=T1 slave_target=T2: the xmirror_create of the
 *   3-way mirror X of the volume V, this system its master: local_volume_name and
 *   local_volume_uid name the volume, smaster_target_name and slave_target_name the targets, and
 *   xmirror_global_id is the id the new object gets.
 * - changes_get start_index=N [contexts=ctx1,ctx2]: the changes from index N on (of the given
 *   contexts only), oldest first, each as
 *   <change id="INDEX"><change_type value="ELEMENT_ADDED|ELEMENT_CHANGED|ELEMENT_REMOVED"/>
 *     <context value="exported_volumes"/><object_id value="1009"/> the object's fields </change>
 *   The contexts are those of db.DbObjectTypeEnum (exported_volumes, exported_pools, ...). Every
 *   reply carries the current last_change_index and the changes_session_id, which is new each
 *   time the stand-in starts (its change indexes are then not comparable with older ones).
 * - conf_get path=a.b.c: <conf id="a.b.c" value="..."/> for each configuration value of the data
 *   file whose path matches ("*" matches one part, a path also matches the values below it).
 * - Value commands (version_get, designate_msm_user_get, ... as the data file names them):
 *   <name value="..."/> elements, e.g. <system_version value="11.5.1"/>.
 * - help: <COMMAND value="categories"/> for each command it knows.
 * - custom_event description=... severity=...: accepted.
 * - Account users: user_define user=NAME password=P category=C adds a user that can log in (and
 *   to user_list); user_update user=NAME password=P changes its password;
 *   designate_msm_user_set name=NAME makes designate_msm_user_get answer NAME (a user it has). A
 *   "readonly" user is refused them.
 * - event_list [min_severity=S] [before=T] [after=T]: the events of the data file of severity S or
 *   worse (Informational, Warning, Minor, Major, Critical), older than / newer than T
 *   ("YYYY-M-D[.h[:m[:s]]]").
 * - Snap groups: cg_snapshots_create cg=CG snap_group=SG takes a snapshot of each volume of the CG
 *   (volume "SG.VOLUME", sg_name SG) and adds the snap group SG; snap_group_list [snap_group=SG]
 *   lists them, with snapshot_time in its parts (<snapshot_time><time_parts><year value=".."/>
 *   <month/><day/><hours/><minutes/><seconds/></time_parts></snapshot_time>);
 *   snap_group_set_descriptor snap_group=SG descriptor=D sets its descriptor. A "readonly" user is
 *   refused the changes.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.zip.Deflater;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class StorageSystemStandIn {

	public static final String PORT_PROPERTY = "standin.port";
	public static final String DATA_PROPERTY = "standin.data";
	public static final String DEFAULT_DATA_RESOURCE = "/stubs/storage-system.xml";

	public static final String LOGIN_FAILURE = "LOGIN_FAILURE_USER_FAILED_TO_LOGIN";
	public static final String UNRECOGNIZED_COMMAND = "UNRECOGNIZED_COMMAND";
	public static final String OPERATION_FORBIDDEN = "OPERATION_FORBIDDEN_FOR_USER_CATEGORY";

	/** Event severities, the least severe first. */
	static final List<String> SEVERITIES = Arrays.asList("Informational", "Warning", "Minor", "Major", "Critical");

	/** One kind of object: the list command that answers it and how its changes are named. */
	static class ObjectType {
		String listCommand;
		String tag;
		String context;
		String prefix;
		Map<String, String> defaults = new LinkedHashMap<String, String>();
		Map<String, Map<String, String>> objects = new LinkedHashMap<String, Map<String, String>>();
	}

	static class Change {
		long index;
		String type;
		String context;
		String objectId;
		Map<String, String> fields;
	}

	static class User {
		String password;
		String category;
	}

	private final Map<String, ObjectType> typesByList = new LinkedHashMap<String, ObjectType>();
	private final Map<String, ObjectType> typesByPrefix = new LinkedHashMap<String, ObjectType>();
	private final Set<String> emptyLists = new HashSet<String>();
	private final Map<String, Map<String, String>> valueReplies = new LinkedHashMap<String, Map<String, String>>();
	private final Map<String, User> users = Collections.synchronizedMap(new LinkedHashMap<String, User>());
	private final Map<String, String> conf = new LinkedHashMap<String, String>();
	private final List<Change> changes = new ArrayList<Change>();
	private final String sessionId = UUID.randomUUID().toString();
	private long changeIndex;
	private long nextObjectId;

	private SSLServerSocket serverSocket;
	private File keystoreFile;
	private final Set<Socket> clients = Collections.synchronizedSet(new HashSet<Socket>());

	/**
	 * Loads the objects from the data file (a path, or the default resource when null).
	 */
	public StorageSystemStandIn(String dataFile) throws Exception {
		InputStream in = (dataFile != null) ? new java.io.FileInputStream(dataFile)
				: StorageSystemStandIn.class.getResourceAsStream(DEFAULT_DATA_RESOURCE);
		if (in == null) {
			throw new IOException("no data file " + DEFAULT_DATA_RESOURCE);
		}
		try {
			load(parse(new InputSource(in)).getDocumentElement());
		} finally {
			in.close();
		}
	}

	public static void main(String[] args) throws Exception {
		String port = (args.length > 0) ? args[0] : System.getProperty(PORT_PROPERTY, "0");
		String data = (args.length > 1) ? args[1] : System.getProperty(DATA_PROPERTY);
		StorageSystemStandIn standIn = new StorageSystemStandIn(data);
		standIn.start(Integer.parseInt(port));
		System.out.println("storage system stand-in listening on 127.0.0.1:" + standIn.getPort());
		Thread.currentThread().join();
	}

	/**
	 * Starts listening on the loopback address; port 0 takes a free port (see getPort()).
	 */
	public synchronized void start(int port) throws Exception {
		char[] password = UUID.randomUUID().toString().toCharArray();
		keystoreFile = File.createTempFile("standin", ".p12");
		keystoreFile.delete();
		keystoreFile.deleteOnExit();
		String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
		Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048",
				"-dname", "CN=localhost", "-validity", "365", "-storetype", "PKCS12", "-keystore", keystoreFile.getPath(),
				"-storepass", new String(password), "-keypass", new String(password)).redirectErrorStream(true).start();
		drain(p.getInputStream());
		if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0) {
			throw new IOException("keytool failed to make the stand-in's key");
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		InputStream in = new java.io.FileInputStream(keystoreFile);
		try {
			ks.load(in, password);
		} finally {
			in.close();
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, new SecureRandom());
		serverSocket = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(new Runnable() {
			public void run() {
				acceptLoop();
			}
		}, "standin-accept");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	public synchronized void stop() {
		try {
			if (serverSocket != null) {
				serverSocket.close();
			}
		} catch (IOException e) {
			// closing anyway
		}
		synchronized (clients) {
			for (Socket s : clients) {
				try {
					s.close();
				} catch (IOException e) {
					// closing anyway
				}
			}
			clients.clear();
		}
		if (keystoreFile != null) {
			keystoreFile.delete();
		}
	}

	/**
	 * Runs a command as if it came over the wire (for changes made beside the server), e.g.
	 * "vol_create vol=v9 pool=p1 size=17"; returns the reply.
	 */
	public String execute(String command) {
		String[] parts = command.trim().split("\\s+");
		Map<String, String> args = new LinkedHashMap<String, String>();
		for (int i = 1; i < parts.length; i++) {
			int eq = parts[i].indexOf('=');
			if (eq > 0) {
				args.put(parts[i].substring(0, eq), parts[i].substring(eq + 1));
			}
		}
		return answer(parts[0], args, "storageadmin", false, null, "0");
	}

	public synchronized long getChangeIndex() {
		return changeIndex;
	}

	private void acceptLoop() {
		while (!serverSocket.isClosed()) {
			final Socket s;
			try {
				s = serverSocket.accept();
			} catch (IOException e) {
				return;
			}
			clients.add(s);
			Thread t = new Thread(new Runnable() {
				public void run() {
					serve(s);
				}
			}, "standin-session");
			t.setDaemon(true);
			t.start();
		}
	}

	private void serve(Socket s) {
		try {
			Reader in = new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8);
			OutputStream out = s.getOutputStream();
			StringBuilder request = new StringBuilder();
			char[] buf = new char[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				request.append(buf, 0, n);
				int end;
				while ((end = request.indexOf("</command>")) >= 0) {
					String one = request.substring(0, end + "</command>".length());
					request.delete(0, end + "</command>".length());
					out.write((handle(one.trim()) + "\n").getBytes(StandardCharsets.UTF_8));
					out.flush();
				}
			}
		} catch (IOException e) {
			// the client went away
		} finally {
			clients.remove(s);
			try {
				s.close();
			} catch (IOException e) {
				// closing anyway
			}
		}
	}

	private String handle(String requestXml) {
		Element cmd;
		try {
			cmd = parse(new InputSource(new java.io.StringReader(requestXml))).getDocumentElement();
		} catch (Exception e) {
			return reply("0", null, "BAD_REQUEST", "Request is not readable", null, false);
		}
		String id = cmd.getAttribute("id");
		String remote = cmd.hasAttribute("remote_target") ? cmd.getAttribute("remote_target") : null;
		Map<String, String> options = namedValues(cmd, "option");
		Map<String, String> args = namedValues(cmd, "argument");
		boolean compress = "yes".equals(options.get("compress"));
		User user = users.get(options.get("user"));
		if (user == null || !user.password.equals(options.get("password"))) {
			return reply(id, remote, LOGIN_FAILURE, "User name or password is wrong", null, false);
		}
		return answer(cmd.getAttribute("type"), args, user.category, compress, remote, id);
	}

	private synchronized String answer(String command, Map<String, String> args, String category, boolean compress,
			String remote, String id) {
		StringBuilder ret = new StringBuilder();
		if (command.equals("xmirror_define")) {
			// an xmirror_create of the 3-way mirror with this system its master, as xmirror_list shows it
			Map<String, String> xmirror = new LinkedHashMap<String, String>();
			xmirror.put("xmirror", args.get("xmirror"));
			xmirror.put("xmirror_global_id", Long.toString(nextObjectId));
			xmirror.put("local_volume_name", args.get("vol"));
			xmirror.put("local_volume_uid", idOf(typesByList.get("vol_list"), args.get("vol")));
			xmirror.put("smaster_target_name", args.get("smaster_target"));
			xmirror.put("slave_target_name", args.get("slave_target"));
			command = "xmirror_create";
			args = xmirror;
		}
		if (typesByList.containsKey(command)) {
			ObjectType type = typesByList.get(command);
			String name = args.get(type.prefix);
			for (Map.Entry<String, Map<String, String>> o : type.objects.entrySet()) {
				if ((name == null || name.equals(o.getValue().get("name")))
						&& (!command.equals("event_list") || eventMatches(o.getValue(), args))) {
					appendObject(ret, type.tag, o.getKey(), o.getValue());
				}
			}
		} else if (valueReplies.containsKey(command)) {
			for (Map.Entry<String, String> v : valueReplies.get(command).entrySet()) {
				ret.append('<').append(v.getKey()).append(" value=\"").append(esc(v.getValue())).append("\"/>");
			}
		} else if (emptyLists.contains(command)) {
			// known, holds no objects
		} else if (command.equals("changes_get")) {
			long from = parseLong(args.get("start_index"), 0);
			Set<String> contexts = null;
			if (args.get("contexts") != null) {
				contexts = new HashSet<String>();
				Collections.addAll(contexts, args.get("contexts").split(","));
			}
			for (Change c : changes) {
				if (c.index >= from && (contexts == null || contexts.contains(c.context))) {
					Map<String, String> fields = new LinkedHashMap<String, String>();
					fields.put("change_type", c.type);
					fields.put("context", c.context);
					fields.put("object_id", c.objectId);
					fields.putAll(c.fields);
					appendObject(ret, "change", Long.toString(c.index), fields);
				}
			}
		} else if (command.equals("conf_get")) {
			String path = args.get("path");
			for (Map.Entry<String, String> e : conf.entrySet()) {
				if (path != null && pathMatches(path, e.getKey())) {
					ret.append("<conf id=\"").append(esc(e.getKey())).append("\" value=\"").append(esc(e.getValue())).append("\"/>");
				}
			}
		} else if (command.equals("help")) {
			List<String> all = new ArrayList<String>(typesByList.keySet());
			all.addAll(emptyLists);
			all.addAll(valueReplies.keySet());
			for (String prefix : typesByPrefix.keySet()) {
				all.add(prefix + "_create");
				all.add(prefix + "_delete");
				all.add(prefix + "_modify");
			}
			Collections.addAll(all, "changes_get", "conf_get", "custom_event", "help", "user_define", "user_update",
					"designate_msm_user_set", "cg_snapshots_create", "snap_group_set_descriptor", "xmirror_define");
			for (String c : all) {
				ret.append('<').append(c).append(" value=\"storageadmin,applicationadmin,securityadmin,readonly\"/>");
			}
		} else if (command.equals("custom_event")) {
			// accepted
		} else if (command.equals("user_define") || command.equals("user_update") || command.equals("designate_msm_user_set")) {
			if ("readonly".equals(category)) {
				return reply(id, remote, OPERATION_FORBIDDEN, "The user may not run " + command, null, false);
			}
			String error = changeAccountUser(command, args);
			if (error != null) {
				return reply(id, remote, error, "Command " + command + " failed", null, false);
			}
		} else if (command.equals("cg_snapshots_create") || command.equals("snap_group_set_descriptor")) {
			if ("readonly".equals(category)) {
				return reply(id, remote, OPERATION_FORBIDDEN, "The user may not run " + command, null, false);
			}
			String error = changeSnapGroup(command, args);
			if (error != null) {
				return reply(id, remote, error, "Command " + command + " failed", null, false);
			}
		} else if (isObjectCommand(command)) {
			if ("readonly".equals(category)) {
				return reply(id, remote, OPERATION_FORBIDDEN, "The user may not run " + command, null, false);
			}
			String error = changeObject(command, args);
			if (error != null) {
				return reply(id, remote, error, "Command " + command + " failed", null, false);
			}
		} else {
			return reply(id, remote, UNRECOGNIZED_COMMAND, "Unknown command " + command, null, false);
		}
		return reply(id, remote, "SUCCESS", "Command completed successfully", ret.toString(), compress);
	}

	private boolean isObjectCommand(String command) {
		int i = command.lastIndexOf('_');
		return i > 0 && typesByPrefix.containsKey(command.substring(0, i))
				&& (command.endsWith("_create") || command.endsWith("_delete") || command.endsWith("_modify"));
	}

	/**
	 * Applies a create, delete or modify and records its change; returns a failure code or null.
	 */
	private String changeObject(String command, Map<String, String> args) {
		int i = command.lastIndexOf('_');
		ObjectType type = typesByPrefix.get(command.substring(0, i));
		String action = command.substring(i + 1);
		String name = args.get(type.prefix);
		if (name == null) {
			return "MISSING_ARGUMENT";
		}
		String objectId = null;
		for (Map.Entry<String, Map<String, String>> o : type.objects.entrySet()) {
			if (name.equals(o.getValue().get("name"))) {
				objectId = o.getKey();
			}
		}
		Map<String, String> fields = new LinkedHashMap<String, String>(args);
		fields.remove(type.prefix);
		if (action.equals("create")) {
			if (objectId != null) {
				return "OBJECT_NAME_EXISTS";
			}
			objectId = Long.toString(nextObjectId++);
			Map<String, String> values = new LinkedHashMap<String, String>();
			values.put("name", name);
			values.putAll(type.defaults);
			values.putAll(fields);
			type.objects.put(objectId, values);
			record("ELEMENT_ADDED", type, objectId, values);
		} else if (objectId == null) {
			return "OBJECT_BAD_NAME";
		} else if (action.equals("delete")) {
			// the removal carries the object's last fields, as the server's change handling reads them
			record("ELEMENT_REMOVED", type, objectId, type.objects.remove(objectId));
		} else {
			Map<String, String> values = type.objects.get(objectId);
			values.putAll(fields);
			record("ELEMENT_CHANGED", type, objectId, values);
		}
		return null;
	}

	/**
	 * Applies user_define, user_update or designate_msm_user_set; returns a failure code or null.
	 */
	private String changeAccountUser(String command, Map<String, String> args) {
		if (command.equals("designate_msm_user_set")) {
			if (!users.containsKey(args.get("name"))) {
				return "USER_NAME_DOES_NOT_EXIST";
			}
			Map<String, String> designated = new LinkedHashMap<String, String>();
			designated.put("name", args.get("name"));
			valueReplies.put("designate_msm_user_get", designated);
			return null;
		}
		String name = args.get("user");
		String password = args.get("password");
		if (name == null || password == null) {
			return "MISSING_ARGUMENT";
		}
		User user = users.get(name);
		if (command.equals("user_define")) {
			if (user != null) {
				return "USER_NAME_ALREADY_EXISTS";
			}
			user = new User();
			user.password = password;
			user.category = args.get("category");
			users.put(name, user);
			if (typesByPrefix.containsKey("user")) {
				Map<String, String> values = new LinkedHashMap<String, String>();
				values.put("user", name);
				values.put("category", user.category);
				values.put("group", "");
				values.put("global_domain", "yes");
				values.put("email_address", "");
				changeObject("user_create", values);
			}
		} else if (user == null) {
			return "USER_NAME_DOES_NOT_EXIST";
		} else {
			user.password = password;
		}
		return null;
	}

	/**
	 * Applies cg_snapshots_create or snap_group_set_descriptor; returns a failure code or null.
	 */
	private String changeSnapGroup(String command, Map<String, String> args) {
		ObjectType groups = typesByList.get("snap_group_list");
		String name = args.get("snap_group");
		if (groups == null || name == null) {
			return "MISSING_ARGUMENT";
		}
		String groupId = idOf(groups, name);
		if (command.equals("snap_group_set_descriptor")) {
			if (groupId == null) {
				return "SNAP_GROUP_BAD_NAME";
			}
			// the descriptor may come quoted, as on the command line
			groups.objects.get(groupId).put("descriptor", args.get("descriptor").replaceAll("^\"|\"$", ""));
			return null;
		}
		String cg = args.get("cg");
		String cgId = typesByList.containsKey("cg_list") ? idOf(typesByList.get("cg_list"), cg) : null;
		if (cgId == null) {
			return "CONS_GROUP_BAD_NAME";
		}
		if (groupId != null) {
			return "SNAP_GROUP_NAME_EXISTS";
		}
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		ObjectType volumes = typesByList.get("vol_list");
		for (Map.Entry<String, Map<String, String>> v : new ArrayList<Map.Entry<String, Map<String, String>>>(volumes.objects.entrySet())) {
			Map<String, String> volume = v.getValue();
			if (cg.equals(volume.get("cg_name"))) {
				Map<String, String> snapshot = new LinkedHashMap<String, String>();
				snapshot.put("vol", name + "." + volume.get("name"));
				snapshot.put("size", volume.get("size"));
				snapshot.put("pool_name", volume.get("pool_name"));
				snapshot.put("pool_id", volume.get("pool_id"));
				snapshot.put("master_name", volume.get("name"));
				snapshot.put("master_id", v.getKey());
				snapshot.put("sg_name", name);
				snapshot.put("locked", "yes");
				snapshot.put("snapshot_time", time);
				changeObject("vol_create", snapshot);
			}
		}
		Map<String, String> group = new LinkedHashMap<String, String>();
		group.put("name", name);
		group.put("cg", cg);
		group.put("cg_id", cgId);
		group.put("descriptor", "");
		String[] parts = time.split("[- :]");
		String[] partNames = { "year", "month", "day", "hours", "minutes", "seconds" };
		for (int i = 0; i < partNames.length; i++) {
			group.put("snapshot_time.time_parts." + partNames[i], parts[i]);
		}
		groups.objects.put(Long.toString(nextObjectId++), group);
		return null;
	}

	private static String idOf(ObjectType type, String name) {
		for (Map.Entry<String, Map<String, String>> o : type.objects.entrySet()) {
			if (o.getValue().get("name").equals(name)) {
				return o.getKey();
			}
		}
		return null;
	}

	/**
	 * Whether an event passes the min_severity, before and after arguments of event_list.
	 */
	private static boolean eventMatches(Map<String, String> event, Map<String, String> args) {
		String minSeverity = args.get("min_severity");
		if (minSeverity != null && SEVERITIES.indexOf(event.get("severity")) < SEVERITIES.indexOf(minSeverity)) {
			return false;
		}
		long time = timeOf(event.get("timestamp"));
		return (args.get("before") == null || time < timeOf(args.get("before")))
				&& (args.get("after") == null || time > timeOf(args.get("after")));
	}

	/**
	 * "2020-01-02 10:00:00" or "2020-1-2.10:00" as the number 20200102100000.
	 */
	private static long timeOf(String text) {
		String[] parts = text.split("[-. :]");
		long time = 0;
		for (int i = 0; i < 6; i++) {
			time = time * 100 + (i < parts.length ? Long.parseLong(parts[i]) : 0);
		}
		return time;
	}

	private void record(String changeType, ObjectType type, String objectId, Map<String, String> values) {
		Change c = new Change();
		c.index = ++changeIndex;
		c.type = changeType;
		c.context = type.context;
		c.objectId = objectId;
		c.fields = new LinkedHashMap<String, String>(values);
		changes.add(c);
	}

	private String reply(String id, String remote, String code, String statusStr, String ret, boolean compress) {
		boolean ok = "SUCCESS".equals(code);
		StringBuilder sb = new StringBuilder();
		sb.append("<command id=\"").append(esc(id)).append("\">");
		if (remote != null) {
			sb.append("<command>");
		}
		sb.append("<administrator><command>");
		sb.append("<code value=\"").append(esc(code)).append("\"/>");
		sb.append("<status value=\"").append(ok ? "0" : "1").append("\"/>");
		sb.append("<status_str value=\"").append(esc(statusStr)).append("\"/>");
		synchronized (this) {
			sb.append("<last_change_index value=\"").append(changeIndex).append("\"/>");
		}
		sb.append("<changes_session_id value=\"").append(sessionId).append("\"/>");
		if (ok) {
			if (compress) {
				sb.append("<compressed_return value=\"").append(deflate(ret)).append("\"/>");
			} else {
				sb.append("<return>").append(ret).append("</return>");
			}
		}
		sb.append("</command></administrator>");
		sb.append("<aserver status=\"DELIVERY_SUCCESSFUL\"/>");
		if (remote != null) {
			sb.append("</command>");
		}
		sb.append("</command>");
		return sb.toString();
	}

	private static String deflate(String text) {
		Deflater deflater = new Deflater();
		deflater.setInput(text.getBytes(StandardCharsets.UTF_8));
		deflater.finish();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		while (!deflater.finished()) {
			int n = deflater.deflate(buf);
			out.write(buf, 0, n);
		}
		deflater.end();
		return Base64.getEncoder().encodeToString(out.toByteArray());
	}

	/**
	 * A field "a.b" is sent as the element b inside the element a, "a.b.c" as c inside b inside a
	 * (fields of one part follow each other in the data file); a field "a[N].b" inside the element
	 * a with id N.
	 */
	private static void appendObject(StringBuilder sb, String tag, String id, Map<String, String> fields) {
		sb.append('<').append(tag).append(" id=\"").append(esc(id)).append("\">");
		List<String> open = new ArrayList<String>();
		for (Map.Entry<String, String> f : fields.entrySet()) {
			String[] parts = f.getKey().split("\\.");
			int same = 0;
			while (same < open.size() && same < parts.length - 1 && open.get(same).equals(parts[same])) {
				same++;
			}
			closeParts(sb, open, same);
			for (int i = same; i < parts.length - 1; i++) {
				String part = parts[i];
				int b = part.indexOf('[');
				sb.append('<').append(b < 0 ? part : part.substring(0, b) + " id=\"" + esc(part.substring(b + 1, part.length() - 1)) + "\"").append('>');
				open.add(part);
			}
			sb.append('<').append(parts[parts.length - 1]).append(" value=\"").append(esc(f.getValue())).append("\"/>");
		}
		closeParts(sb, open, 0);
		sb.append("</").append(tag).append('>');
	}

	/**
	 * Closes the open elements after the first keep ones.
	 */
	private static void closeParts(StringBuilder sb, List<String> open, int keep) {
		while (open.size() > keep) {
			sb.append("</").append(open.remove(open.size() - 1).replaceFirst("\\[.*", "")).append('>');
		}
	}

	/**
	 * "*" matches one part; a value below the asked path matches too.
	 */
	private static boolean pathMatches(String asked, String path) {
		String[] a = asked.split("\\.");
		String[] p = path.split("\\.");
		if (p.length < a.length) {
			return false;
		}
		for (int i = 0; i < a.length; i++) {
			if (!a[i].equals("*") && !a[i].equals(p[i])) {
				return false;
			}
		}
		return true;
	}

	private void load(Element root) {
		changeIndex = parseLong(root.getAttribute("change_index"), 1000);
		nextObjectId = parseLong(root.getAttribute("first_new_object_id"), 10000);
		for (Element e : children(root, "user")) {
			User u = new User();
			u.password = e.getAttribute("password");
			u.category = e.getAttribute("category");
			users.put(e.getAttribute("name"), u);
		}
		for (Element e : children(root, "conf")) {
			conf.put(e.getAttribute("path"), e.getAttribute("value"));
		}
		for (Element e : children(root, "values")) {
			valueReplies.put(e.getAttribute("command"), fields(e));
		}
		for (Element e : children(root, "empty_lists")) {
			Collections.addAll(emptyLists, e.getTextContent().trim().split("\\s+"));
		}
		for (Element e : children(root, "objects")) {
			ObjectType type = new ObjectType();
			type.listCommand = e.getAttribute("list");
			type.tag = e.getAttribute("tag");
			type.context = e.getAttribute("context");
			type.prefix = e.getAttribute("prefix");
			NodeList nodes = e.getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++) {
				if (nodes.item(i).getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}
				Element o = (Element) nodes.item(i);
				if (o.getTagName().equals("defaults")) {
					type.defaults = fields(o);
				} else {
					type.objects.put(o.getAttribute("id"), fields(o));
				}
			}
			typesByList.put(type.listCommand, type);
			if (!type.prefix.isEmpty()) {
				typesByPrefix.put(type.prefix, type);
			}
		}
	}

	/**
	 * The value attributes of the child elements, by element name.
	 */
	private static Map<String, String> fields(Element parent) {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		NodeList values = parent.getChildNodes();
		for (int j = 0; j < values.getLength(); j++) {
			if (values.item(j).getNodeType() == Node.ELEMENT_NODE) {
				Element v = (Element) values.item(j);
				String name = v.getTagName();
				if (v.hasAttribute("id") && name.indexOf('.') > 0) {
					// <a.b id="N" value=".."/> is the element b inside the element a with id N
					name = name.replaceFirst("\\.", "[" + v.getAttribute("id") + "].");
				}
				fields.put(name, v.getAttribute("value"));
			}
		}
		return fields;
	}

	private static List<Element> children(Element parent, String name) {
		List<Element> list = new ArrayList<Element>();
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE && ((Element) nodes.item(i)).getTagName().equals(name)) {
				list.add((Element) nodes.item(i));
			}
		}
		return list;
	}

	private static Map<String, String> namedValues(Element cmd, String elementName) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (Element e : children(cmd, elementName)) {
			map.put(e.getAttribute("name"), e.getAttribute("value"));
		}
		return map;
	}

	private static Document parse(InputSource source) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		DocumentBuilder b = f.newDocumentBuilder();
		return b.parse(source);
	}

	private static long parseLong(String s, long dflt) {
		try {
			return Long.parseLong(s);
		} catch (Exception e) {
			return dflt;
		}
	}

	private static String esc(String s) {
		if (s == null) {
			return "";
		}
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void drain(final InputStream in) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				byte[] buf = new byte[1024];
				try {
					while (in.read(buf) >= 0) {
						// keytool's output is not needed
					}
				} catch (IOException e) {
					// done
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}
}
