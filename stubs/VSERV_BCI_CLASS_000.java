/*
 * Stand-in for the ad SDK that Midlet.startApp and Midlet.destroyApp call. It shows no ads:
 * showAtStart runs the app's own start, showAtEnd ends the MIDlet.
 */
public class VSERV_BCI_CLASS_000 {
	private final Midlet midlet;

	public VSERV_BCI_CLASS_000(Midlet midlet) {
		this.midlet = midlet;
	}

	public void showAtStart() {
		midlet.VSERV_BCI_orgApp_Start_000();
		midlet.VSERV_BCI_orgApp_Start_001();
	}

	public void showAtEnd() {
		midlet.notifyDestroyed();
	}
}
