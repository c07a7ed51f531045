/*
 * Helpers that drive Swing from the test thread: find searches a component tree depth-first,
 * showing and inDialog scan Window.getWindows(), and edt runs a task on the event dispatch thread
 * and waits for it. inDialog polls through waitUntil, so choose and closeMessage can follow a step
 * that opened a modal dialog through invokeLater, and waitUntil fails the test once ten seconds
 * pass.
 */
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import static org.junit.Assert.fail;

/** Finds and answers the program's windows and dialogs the way a person would. */
final class Gui {

	/**
	 * Pre-order search: a match is returned before its own children are searched, the first match
	 * in child order wins, and null means none was found.
	 */
	static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
		for (Component c : root.getComponents()) {
			if (type.isInstance(c) && test.test(type.cast(c))) {
				return type.cast(c);
			}
			if (c instanceof Container) {
				T found = find((Container) c, type, test);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static AbstractButton button(Container root, String text) {
		return find(root, AbstractButton.class, b -> text.equals(b.getText()));
	}

	static <T extends Window> T showing(Class<T> type) {
		for (Window w : Window.getWindows()) {
			if (type.isInstance(w) && w.isShowing()) {
				return type.cast(w);
			}
		}
		return null;
	}

	/** Waits for a showing dialog that holds a component of this type. */
	static <T extends Component> T inDialog(Class<T> type) {
		Component[] found = new Component[1];
		waitUntil(() -> {
			for (Window w : Window.getWindows()) {
				// The assignment keeps each dialog's result, so a dialog that lacks the component
				// leaves null before the next window is tried.
				if (w instanceof Dialog && w.isShowing() && (found[0] = find(w, type, c -> true)) != null) {
					return true;
				}
			}
			return false;
		});
		return type.cast(found[0]);
	}

	static void choose(File file) {
		JFileChooser chooser = inDialog(JFileChooser.class);
		edt(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
	}

	/** Closes the message dialog that shows next, and returns its message. */
	static String closeMessage() {
		// Disposing the pane's window ends the modal dialog, which unblocks the call that showed
		// it.
		JOptionPane pane = inDialog(JOptionPane.class);
		edt(() -> SwingUtilities.getWindowAncestor(pane).dispose());
		return String.valueOf(pane.getMessage());
	}

	static BufferedImage snapshot(JComponent c) {
		BufferedImage image = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
		edt(() -> c.paint(image.createGraphics()));
		return image;
	}

	/**
	 * invokeAndWait throws when called on the EDT itself, so this serves only the test thread; an
	 * exception from the task comes back wrapped and fails the test.
	 */
	static void edt(Runnable r) {
		try {
			SwingUtilities.invokeAndWait(r);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting");
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	static void disposeAll() {
		edt(() -> {
			for (Window w : Window.getWindows()) {
				w.dispose();
			}
		});
	}
}
