/*
 * Runs a console for the central config server: it reads lines from standard input, splits each on
 * single spaces and picks an action from the lowercased first word and the token count. Actions
 * call static methods on CentralConfigServer and CentralConfigServerManager. Node commands need
 * the server status to be "started". Results print in Jansi colors: green for info, red for
 * errors. A non-interactive entry accepts only startserver or stopserver as a single argument.
 */
package coldfusion.centralconfig.server.cli;

import coldfusion.centralconfig.server.CCSClientNode;
import coldfusion.centralconfig.server.CentralConfigServer;
import coldfusion.centralconfig.server.CentralConfigServerManager;
import coldfusion.util.RB;

import java.util.Scanner;
import java.util.Set;

import org.fusesource.jansi.Ansi;

/**
 * 
 * Entry point to Central config server CLI
 *
 */
public class CCSCli {

	/**
	 * Prompt that printCCS shows before each line is read.
	 */
	private static String CCS_SERVER = "ccsserver>";

	public static void interactiveMode() {
		Scanner scan = new Scanner(System.in);
		try {
			takeCommands(scan);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	private static void printUsage() {
		printHelpHeading("\nSTARTSERVER");
		printWhite("Starts central config server");
		printHelpHeading("\nSTOPSERVER");
		printWhite("Stops central config server");
		printHelpHeading("\nLISTNODES");
		printWhite("Lists all the nodes");
		printHelpHeading("\nADDNODE NODE");
		printWhite("Add new node. Example : addnode localhost:8500 SECRET_KEY (true/false)");
		printHelpHeading("\nDISABLENODE NODE");
		printWhite("Disable a node. Example : disablenode localhost:8500");
		printHelpHeading("\nENABLENODE NODE");
		printWhite("Enable a node. Example : enablenode localhost:8500");
		printHelpHeading("\nDELETENODE NODE");
		printWhite("Delete a node. Example : deletenode localhost:8500");
	}

	/**
	 * Loops until quit or q (break, then sayBye) or end of input (hasNextLine is false, command
	 * stays null, then sayBye and return). Blank lines only show the prompt again.
	 */
	public static void takeCommands(Scanner scan) {
		while (true) {
			printCCS();
			String command = null;
			if (scan.hasNextLine()) {
				command = scan.nextLine();
			}
			if (command == null) {
				sayBye();
				return;
			}
			command = command.trim();
			if (command.length() == 0) {
				continue;
			}
			// Splitting on a single space means repeated spaces give empty tokens and change the
			// count. Example: "addnode localhost:8500 KEY true" gives 4 tokens, cmd "addnode",
			// node "localhost:8500", key "KEY".
			String splits[] = command.split(" ");
			String cmd = splits[0].toLowerCase();
			if (splits.length == 1) {
				if (cmd.equals("quit") || cmd.equals("q")) {
					break;
				}
				if (cmd.equals("help")) {
					printUsage();
				} else if (cmd.equals("cls") || cmd.equals("clear")) {
					clearScreen();
				} else if (cmd.equals("startserver")) {
					startServer();
				} else if (cmd.equals("stopserver")) {
					stopServer();
				} else if (cmd.equals("status")) {
					try {
						printInfo(CentralConfigServer.getStatus());
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (cmd.equals("listnodes")) {
					try {
						// Nodes are joined with a trailing space; an empty set prints an empty
						// line.
						String finalNodes = "";
						for (String node : listNodes()) {
							finalNodes = finalNodes + node + " ";
						}
						printInfo(finalNodes);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					printError(RB.getString(CCSCli.class, "CCSCli.invalid.command"));
					printUsage();
				}
			} else if (splits.length == 2) {
				// The node argument is lowercased before lookup, so lookups use that lowercased
				// form.
				String node = splits[1].toLowerCase();
				if (cmd.equals("deletenode")) {
					if (!isServerRunning()) {
						printServerNotRunning();
						continue;
					}
					deleteNode(node);
				} else if (cmd.equals("enablenode")) {
					if (!isServerRunning()) {
						printServerNotRunning();
						continue;
					}
					enableNode(node);
				} else if (cmd.equals("disablenode")) {
					if (!isServerRunning()) {
						printServerNotRunning();
						continue;
					}
					disableNode(node);
				} else {
					printError(RB.getString(CCSCli.class, "CCSCli.invalid.command"));
					printUsage();
				}
			} else if (splits.length == 3 || splits.length == 4) {
				if (!isServerRunning()) {
					printServerNotRunning();
					continue;
				}
				String node = splits[1].toLowerCase();
				// Unlike the node, the key keeps its case as typed.
				String key = splits[2];
				// The flag is true only when a fourth token equals "true", ignoring case. A
				// missing token or any other word gives false.
				boolean isSSLEnabled = splits.length == 4 && splits[3].equalsIgnoreCase("true");
				if (cmd.equals("addnode")) {
					addNode(node, key, isSSLEnabled);
				}
			} else {
				printError(RB.getString(CCSCli.class, "CCSCli.invalid.command"));
				printUsage();
			}
		}
		sayBye();
	}

	/**
	 * An IllegalStateException message is shown as an error; any other exception only prints its
	 * stack trace.
	 */
	private static void stopServer() {
		try {
			CentralConfigServer.stopServer();
			printInfo(RB.getString(CCSCli.class, "CCSCli.server.stopped"));
		} catch (IllegalStateException ise) {
			printError(ise.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void startServer() {
		try {
			CentralConfigServer.initServer();
			printInfo(RB.getString(CCSCli.class, "CCSCli.server.started"));
		} catch (Exception e) {
			printError(e.getMessage());
			e.printStackTrace();
		}
	}

	private static void printServerNotRunning() {
		printError(RB.getString(CCSCli.class, "CCSCli.server.notrunning"));
	}

	/**
	 * The result rests on the exact status string "started", the same value the status command
	 * prints.
	 */
	private static boolean isServerRunning() {
		return CentralConfigServer.getStatus().equals("started");
	}

	/**
	 * Same pattern as enableNode and deleteNode. A null lookup means the node was never added;
	 * otherwise the stored node's SSL flag is passed on, with "" and null for the other two
	 * arguments.
	 */
	private static void disableNode(String node) {
		CCSClientNode clientNode = CentralConfigServerManager.getClientNode(node);
		if (clientNode == null) {
			printError(RB.getString(CCSCli.class, "CCSCli.node.never.added", node));
			return;
		}
		CentralConfigServerManager.disableNode(node, "", null, clientNode.isSslEnabled());
		printInfo(RB.getString(CCSCli.class, "CCSCli.node.disabled"));
	}

	private static void enableNode(String node) {
		CCSClientNode clientNode = CentralConfigServerManager.getClientNode(node);
		if (clientNode == null) {
			printError(RB.getString(CCSCli.class, "CCSCli.node.never.added", node));
			return;
		}
		CentralConfigServerManager.enableNode(node, "", null, clientNode.isSslEnabled());
		printInfo(RB.getString(CCSCli.class, "CCSCli.node.enabled"));
	}

	/**
	 * Rejects a node already in the set from getNodesIPAndPort, then parses "host:port[/jee]".
	 * Example: "localhost:8500/cfusion" gives ip localhost, port 8500, jee cfusion. Input without
	 * a colon throws on the index; the message is printed and the success line is skipped.
	 */
	public static void addNode(String node, String key, boolean sslEnabled) {
		Set<String> nodes = CentralConfigServerManager.getNodesIPAndPort();
		if (nodes.contains(node)) {
			printError(RB.getString(CCSCli.class, "CCSCli.node.already.added", node));
			return;
		}
		try {
			String[] nodeSplitString = node.split(":");
			String ip = nodeSplitString[0];
			String[] subnode = nodeSplitString[1].split("/");
			String port = subnode[0];
			// Only exactly one slash yields a jee value. "a:1/b/c" splits into 3 parts, so jee is
			// null.
			String jee = subnode.length == 2 ? subnode[1] : null;
			CentralConfigServerManager.addNode(ip, port, jee, key, sslEnabled);
		} catch (Exception e) {
			printError(e.getMessage());
			return;
		}
		printInfo(RB.getString(CCSCli.class, "CCSCli.node.added"));
	}

	private static Set<String> listNodes() {
		return CentralConfigServerManager.getNodesIPAndPort();
	}

	private static void deleteNode(String node) {
		CCSClientNode clientNode = CentralConfigServerManager.getClientNode(node);
		if (clientNode == null) {
			printError(RB.getString(CCSCli.class, "CCSCli.node.never.added", node));
			return;
		}
		CentralConfigServerManager.deleteNode(node, "", null, clientNode.isSslEnabled());
		printInfo(RB.getString(CCSCli.class, "CCSCli.node.deleted"));
	}

	public static void printError(String err) {
		System.out.print(Ansi.ansi().fgBrightRed().bold().a(err).newline().reset());
	}

	/**
	 * On Windows it runs cls through cmd with inherited IO and waits for it. Elsewhere it prints
	 * the ANSI cursor-home and clear-screen codes, then starts clear.
	 */
	private static void clearScreen() {
		try {
			String os = System.getProperty("os.name");
			if (os.contains("Windows")) {
				new ProcessBuilder("cmd", "/c", "cls").inheritIO().start().waitFor();
			} else {
				System.out.print("\033[H\033[2J");
				System.out.flush();
				Runtime.getRuntime().exec("clear");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void printInfo(String info) {
		System.out.print(Ansi.ansi(10).fgBrightGreen().a(info).newline().reset());
	}

	private static void printHelpHeading(String info) {
		System.out.print(Ansi.ansi(40).fgBrightYellow().a(info).newline().reset());
	}

	private static void printWhite(String info) {
		System.out.print(Ansi.ansi(20).fg(Ansi.Color.WHITE).a(info).newline().reset());
	}

	/**
	 * Pauses one second after printing; an interruption only prints a stack trace.
	 */
	private static void sayBye() {
		printExit("Bye");
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private static void printExit(String info) {
		System.out.print(Ansi.ansi(10).fgDefault().a(info).newline().reset());
	}

	private static void printCCS() {
		System.out.print(Ansi.ansi(20).fgBrightCyan().bold().a(CCS_SERVER).reset());
	}

	/**
	 * Exactly one argument is accepted, matched ignoring case. Any other count or word prints the
	 * not-supported message.
	 */
	public static void nonInteractiveMode(String[] args) {
		String notSupported = "This command is not supported in non interactive mode";
		if (args.length == 1) {
			String arg = args[0];
			if (arg.equalsIgnoreCase("startserver"))
				startServer();
			else if (arg.equalsIgnoreCase("stopserver"))
				stopServer();
			else
				printError(notSupported);
		} else
			printError(notSupported);
	}

}
