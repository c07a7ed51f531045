import java.io.File;
import java.net.URISyntaxException;

/**
 * Finds the folder that holds the program's own files (icon, help pages, flags): the folder the
 * classes are loaded from, or the folder of the jar that holds them.
 */
public class LocatorClass {

	public String pathString;

	public LocatorClass() {
		try {
			File location = new File(LocatorClass.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			pathString = location.isDirectory() ? location.getPath() : location.getParent();
		}
		catch (URISyntaxException e) {
			throw new IllegalStateException(e);
		}
	}
}
