// Stands in for the web page that held BattleShipsLauncher. A browser gave the applet its stub
// (the code base, where the page found the jar) and the page's script called launch(); no
// browser runs applets any more, so this does that part. Run it against the built jar:
//   java -cp target/battleships.jar example/LaunchFromPage.java
// Each line typed (Enter) is another click on the page's launch button; end of input quits.

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

import tim.battle.BattleShipsLauncher;

public class LaunchFromPage {

	public static void main(String[] args) throws Exception {
		final URL codeBase = new URL(BattleShipsLauncher.class.getProtectionDomain().getCodeSource().getLocation(), ".");
		BattleShipsLauncher launcher = new BattleShipsLauncher();
		launcher.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return codeBase; }
			public URL getCodeBase() { return codeBase; }
			public String getParameter(String name) { return null; }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) { }
		});
		launcher.init();
		launcher.start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		do launcher.launch(); while (in.readLine() != null);
		System.exit(0);
	}
}
