/*
 * Tests HelpWindow through its controls: opening it from the viewer's menu, moving between pages
 * by button and by hyperlink, reporting a missing page, and the show-once mode started through
 * main. The flag file sits in the folder LocatorClass finds. cleanUp deletes the flag and disposes
 * every window after each test, so a box ticked in one test cannot hide the window in a later one.
 */
import java.io.File;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.*;

public class HelpWindowTest {

	private final String folder = new LocatorClass().pathString;
	private final File flag = new File(folder, HelpWindow.HIDE_FLAG_FILENAME);

	@After
	public void cleanUp() {
		Gui.disposeAll();
		flag.delete();
	}

	/**
	 * Pages load asynchronously, so this polls the pane's URL; the leading slash keeps a longer
	 * name that ends in the same text from matching.
	 */
	private static void waitForPage(JEditorPane pane, String name) {
		Gui.waitUntil(() -> pane.getPage() != null && pane.getPage().getPath().endsWith("/" + name));
	}

	private static String firstLink(JEditorPane pane) {
		HTMLDocument.Iterator links = ((HTMLDocument) pane.getDocument()).getIterator(HTML.Tag.A);
		return links.isValid() ? (String) links.getAttributes().getAttribute(HTML.Attribute.HREF) : null;
	}

	@Test
	public void graphHelpOpensWithContentsAndLinksAndClosesAlone() throws Exception {
		ResultsViewer viewer = new ResultsViewer();
		Gui.edt(() -> {
			viewer.setVisible(true);
			viewer.getJMenuBar().getMenu(2).getItem(0).doClick();
		});
		HelpWindow help = Gui.showing(HelpWindow.class);
		assertEquals(32, new ImageIcon(help.getIconImage()).getIconWidth());
		JEditorPane pane = Gui.find(help, JEditorPane.class, p -> true);
		waitForPage(pane, "graph_help.htm");

		Gui.edt(() -> Gui.button(help, "Contents").doClick());
		waitForPage(pane, "contents_help.htm");
		Gui.waitUntil(() -> "graph_help.htm".equals(firstLink(pane)));
		// Resolving against the current page turns a relative href into the file beside
		// contents_help.htm.
		URL link = new URL(pane.getPage(), firstLink(pane));
		Gui.edt(() -> pane.fireHyperlinkUpdate(new HyperlinkEvent(pane, HyperlinkEvent.EventType.ACTIVATED, link)));
		waitForPage(pane, "graph_help.htm");

		Gui.edt(() -> Gui.button(help, "Close").doClick());
		// A false isDisplayable means the help window was disposed, not just hidden, while the
		// viewer stays open.
		assertFalse(help.isDisplayable());
		assertTrue(viewer.isShowing());
	}

	@Test
	public void missingHelpPageIsReportedAndTheWindowOpensAnyway() {
		// invokeLater is used because the constructor is expected to show a modal message, which
		// would block invokeAndWait until it closed.
		SwingUtilities.invokeLater(() -> new HelpWindow("", "/no/such/help.htm"));
		assertEquals("Help file not found: /no/such/help.htm", Gui.closeMessage());
		Gui.waitUntil(() -> Gui.showing(HelpWindow.class) != null);
	}

	@Test
	public void showOnceWindowHidesLaterStartsOnlyWhenTicked() {
		String[] args = {folder + "/graph_help.htm"};
		Gui.edt(() -> HelpWindow.main(args));
		HelpWindow first = Gui.showing(HelpWindow.class);
		assertNull(Gui.button(first, "Contents"));
		Gui.edt(() -> Gui.button(first, "Close").doClick());
		assertFalse(flag.exists());

		Gui.edt(() -> HelpWindow.main(args));
		HelpWindow second = Gui.showing(HelpWindow.class);
		Gui.edt(() -> {
			Gui.find(second, JCheckBox.class, b -> true).doClick();
			Gui.button(second, "Close").doClick();
		});
		assertTrue(flag.exists());

		// With the flag file present, main is expected to show no window at all.
		Gui.edt(() -> HelpWindow.main(args));
		assertNull(Gui.showing(HelpWindow.class));
	}
}
