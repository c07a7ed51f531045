/*
 * Tests ResultsViewer end to end through its menus, tabs, dialogs and painted pixels, using
 * results.txt from the test resources and files written to a temporary folder. Most tests start
 * the program as main does, then read the graph back by snapshotting the panel in the selected tab
 * and either comparing pixel arrays or counting pure-blue pixels. Menu items are reached by
 * position: 0/0 saves an image, 0/1 opens a file, 1/0 and 1/1 pick fitted or raw means, and 1/3
 * asks for summary statistics.
 */
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

public class ResultsViewerTest {

	/**
	 * getRGB reports ARGB, so this is fully opaque pure blue, the colour these tests take as part
	 * of a drawn line.
	 */
	private static final int BLUE = 0xFF0000FF;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final File results = new File("src/test/resources/results.txt").getAbsoluteFile();

	@After
	public void closeWindows() {
		Gui.disposeAll();
	}

	/** Starts the program as main() does and answers its first "Select Results File" chooser. */
	private ResultsViewer start(File file) throws Exception {
		// main runs on its own thread because it blocks while its modal chooser is open; the test
		// thread answers the chooser, then waits up to ten seconds for main to return.
		Thread main = new Thread(() -> ResultsViewer.main(new String[0]));
		main.start();
		Gui.choose(file);
		main.join(10000);
		return Gui.showing(ResultsViewer.class);
	}

	private static JTabbedPane tabs(ResultsViewer viewer) {
		return (JTabbedPane) viewer.getContentPane().getComponent(0);
	}

	private static JMenuItem item(ResultsViewer viewer, int menu, int item) {
		return viewer.getJMenuBar().getMenu(menu).getItem(item);
	}

	private static JComponent graphPanel(ResultsViewer viewer) {
		return (JComponent) ((Container) tabs(viewer).getSelectedComponent()).getComponent(0);
	}

	private static void click(JComponent c, int x, int y) {
		// Only a single MOUSE_CLICKED event with button 1 is sent, with no press or release, so
		// the panel must react to clicks.
		c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, 0, 0, x, y, 1, false, MouseEvent.BUTTON1));
	}

	private static long count(BufferedImage image, int rgb) {
		return Arrays.stream(pixels(image, image.getWidth()))
				.filter(p -> p == rgb).count();
	}

	/**
	 * Rows are read one after another, each cut to its first width columns, so comparing two
	 * images with width 45 compares only their left 45-pixel strips.
	 */
	private static int[] pixels(BufferedImage image, int width) {
		return image.getRGB(0, 0, width, image.getHeight(), null, 0, width);
	}

	private File write(String name, List<String> lines) throws Exception {
		// newFile fails if the name already exists in the folder, so each name can be used only
		// once per test.
		File file = tmp.newFile(name);
		Files.write(file.toPath(), lines);
		return file;
	}

	@Test
	public void openShowsOneTabPerProfileAndTheNextOpenReplacesThem() throws Exception {
		ResultsViewer viewer = start(results);
		JTabbedPane tabs = tabs(viewer);
		assertEquals(2, tabs.getTabCount());
		assertEquals("Profile #1", tabs.getTitleAt(0));
		assertEquals("Profile #3", tabs.getTitleAt(1));
		assertEquals("Fitted Means for Profile #1 (Flat)", viewer.getTitle());

		// The header gives two points while the row claims profile 9, so no row is expected to fit
		// a profile the viewer shows.
		File noMatch = write("none.txt", List.of("Dose groups/Time points\t2",
				"Index\tInitial Index\tGene ID\tDescription\tProfile\tP Value\tF1\tF2\tR1\tR2\tS1\tS2",
				"0\t1\tG9\tlost gene\t9\t0.5\t1\t2\t1\t2\t0\t0"));
		// invokeLater is used because the open chooser is modal and would block a call made
		// through edt.
		SwingUtilities.invokeLater(() -> item(viewer, 0, 1).doClick());
		Gui.choose(noMatch);
		Gui.waitUntil(() -> tabs.getTabCount() == 1 && "No Results Found".equals(tabs.getTitleAt(0)));

		SwingUtilities.invokeLater(() -> item(viewer, 0, 1).doClick());
		Gui.choose(new File(tmp.getRoot(), "missing.txt"));
		// A missing file shows a message that ends with its name and also leaves zero tabs.
		assertTrue(Gui.closeMessage().endsWith("missing.txt) was not found."));
		assertEquals(0, tabs.getTabCount());
	}

	@Test
	public void choosingAnotherTabUpdatesTheTitle() throws Exception {
		ResultsViewer viewer = start(results);
		Gui.edt(() -> tabs(viewer).setSelectedIndex(1));
		assertEquals("Fitted Means for Profile #3 (Up at the last point)", viewer.getTitle());
	}

	@Test
	public void viewMenuRedrawsWithRawOrFittedMeans() throws Exception {
		ResultsViewer viewer = start(results);
		JComponent panel = graphPanel(viewer);
		BufferedImage fitted = Gui.snapshot(panel);

		Gui.edt(() -> item(viewer, 1, 1).doClick());
		assertEquals("Raw Means for Profile #1 (Flat)", viewer.getTitle());
		BufferedImage raw = Gui.snapshot(panel);
		// The left 45-pixel strips must differ between the two views, not just the plotted lines.
		assertFalse(Arrays.equals(pixels(fitted, 45), pixels(raw, 45)));
		// The Y axis title is drawn down the left edge.
		assertFalse(Arrays.equals(pixels(fitted, 15), pixels(raw, 15)));

		// A file opened while Raw Means is chosen is drawn with raw means too.
		SwingUtilities.invokeLater(() -> item(viewer, 0, 1).doClick());
		Gui.choose(results);
		JComponent[] shown = new JComponent[1];
		Gui.waitUntil(() -> {
			// The panel is read on the EDT, where the tabs are replaced; the loop waits until the
			// new panel is laid out to the old width, so both snapshots have the same size.
			Gui.edt(() -> shown[0] = graphPanel(viewer));
			return shown[0] != panel && shown[0].getWidth() == panel.getWidth();
		});
		JComponent reopened = shown[0];
		assertEquals("Raw Means for Profile #1 (Flat)", viewer.getTitle());
		assertArrayEquals(pixels(raw, raw.getWidth()), pixels(Gui.snapshot(reopened), raw.getWidth()));

		Gui.edt(() -> item(viewer, 1, 0).doClick());
		assertEquals("Fitted Means for Profile #1 (Flat)", viewer.getTitle());
		// Switching back must redraw the reopened graph pixel for pixel as the first fitted one.
		assertArrayEquals(pixels(fitted, fitted.getWidth()), pixels(Gui.snapshot(reopened), fitted.getWidth()));
	}

	@Test
	public void clickingALineHighlightsItAndDescribesItsGene() throws Exception {
		ResultsViewer viewer = start(results);
		JComponent panel = graphPanel(viewer);
		BufferedImage before = Gui.snapshot(panel);
		// Scans the middle column downward to the first blue pixel; if that column held none,
		// getRGB would throw at the bottom edge.
		int x = before.getWidth() / 2;
		int y = 0;
		while (before.getRGB(x, y) != BLUE) {
			y++;
		}
		long blueBefore = count(before, BLUE);

		int lineY = y;
		// Clicks three pixels above that blue pixel; invokeLater is used because the click is
		// expected to open a modal gene description.
		SwingUtilities.invokeLater(() -> click(panel, x, lineY - 3));
		assertEquals("Gene ID: G1\nInformation From Input File:\n  Description: first gene"
				+ "\nInformation From Ontology File:\n  Name: gene one\n  Symbol: GN1\n Ontology: cell cycle",
				Gui.closeMessage());
		assertTrue(count(Gui.snapshot(panel), BLUE) > blueBefore);

		// A click near the corner, away from any line, is expected to clear the highlight and show
		// no dialog, so edt is safe to use here.
		Gui.edt(() -> click(panel, 5, 5));
		assertEquals(blueBefore, count(Gui.snapshot(panel), BLUE));
	}

	@Test
	public void saveImageWritesTheGraphAsAJpeg() throws Exception {
		ResultsViewer viewer = start(results);
		SwingUtilities.invokeLater(() -> item(viewer, 0, 0).doClick());
		JFileChooser chooser = Gui.inDialog(JFileChooser.class);
		FileFilter filter = chooser.getFileFilter();
		// The filter must accept directories and names ending in .jpg or .jpeg in any letter case,
		// and reject every other name.
		assertTrue(filter.accept(tmp.getRoot()));
		assertTrue(filter.accept(new File("graph.JPG")));
		assertTrue(filter.accept(new File("graph.jpeg")));
		assertFalse(filter.accept(new File("graph.png")));
		assertFalse(filter.accept(new File("graph")));

		// A name without an extension is expected to be saved as graph.jpg.
		Gui.choose(new File(tmp.getRoot(), "graph"));
		// An empty invokeAndWait returns only after the EDT has finished the event it was
		// handling, so the save is complete before the file is read.
		Gui.edt(() -> {});
		BufferedImage saved = ImageIO.read(new File(tmp.getRoot(), "graph.jpg"));
		assertEquals(graphPanel(viewer).getWidth(), saved.getWidth());
		assertEquals(graphPanel(viewer).getHeight(), saved.getHeight());
	}

	@Test
	public void processResultsTakesTheCountOfPointsFromTheFileOrFromItsCaller() {
		ResultsViewer fromFile = new ResultsViewer();
		Gui.edt(() -> fromFile.processResults(results.getPath()));
		assertEquals(2, tabs(fromFile).getTabCount());

		// Two points allow profiles up to #2 only.
		ResultsViewer given = new ResultsViewer();
		// The second argument overrides the file's count; with 2 points, profile #3 is dropped and
		// only #1 remains.
		Gui.edt(() -> given.processResults(results.getPath(), 2));
		assertEquals(1, tabs(given).getTabCount());
		assertEquals("Profile #1", tabs(given).getTitleAt(0));
	}

	@Test
	public void rowsWithoutAQValueColumnDrawTheSameGraph() throws Exception {
		List<String> lines = Files.readAllLines(results.toPath());
		int header = 0;
		while (!lines.get(header).startsWith("Index\t")) {
			header++;
		}
		for (int i = header; i < lines.size(); i++) {
			List<String> cells = new ArrayList<>(Arrays.asList(lines.get(i).split("\t")));
			// Removes the cell at index 6, right after P Value, from the header and from every row
			// below it; lines above the header stay unchanged.
			cells.remove(6);
			lines.set(i, String.join("\t", cells));
		}
		File noQValue = write("noq.txt", lines);

		ResultsViewer withQ = new ResultsViewer();
		ResultsViewer withoutQ = new ResultsViewer();
		Gui.edt(() -> {
			withQ.processResults(results.getPath());
			withoutQ.processResults(noQValue.getPath());
		});
		BufferedImage expected = Gui.snapshot(graphPanel(withQ));
		assertArrayEquals(pixels(expected, expected.getWidth()), pixels(Gui.snapshot(graphPanel(withoutQ)), expected.getWidth()));
	}

	@Test
	public void rowsAreCheckedAndLongOntologiesWrapped() {
		// ResultDataStruct is an inner class, so it needs an enclosing ResultsViewer to be
		// created.
		ResultsViewer.ResultDataStruct row = new ResultsViewer().new ResultDataStruct(1);
		// The first row is rejected for having only seven cells, and the second for its
		// non-numeric first cell even with nine cells.
		assertFalse(row.parseString("0\t1\tG\td\t1\t0.1\t2", 6));
		assertFalse(row.parseString("x\t1\tG\td\t1\t0.1\t2\t3\t4", 6));

		// The 80-character term is expected to end its line after its semicolon, and the rest
		// continues on a new line indented three spaces; empty cells are left out of the
		// description.
		String ontology = "a".repeat(80) + ";" + "b".repeat(10) + ";c";
		assertTrue(row.parseString("0\t1\tG\t\t1\t0.1\t2\t3\t4\t\t\t" + ontology, 6));
		assertEquals("Gene ID: G\nInformation From Ontology File:\n  Ontology: " + "a".repeat(80) + ";\n   "
				+ "b".repeat(10) + ";c\n", row.describeGene());
	}

	@Test
	public void summaryStatisticsWithoutTheWindowsShellSaysItIsNotAvailable() throws Exception {
		ResultsViewer viewer = start(results);
		SwingUtilities.invokeLater(() -> item(viewer, 1, 3).doClick());
		// On the system that runs the test, this option is expected to report that it is not
		// available.
		assertEquals("This option is not available on this system", Gui.closeMessage());
	}
}
