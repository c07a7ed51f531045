/*
 * Loads a tab-separated results file, groups its gene rows by profile number, and draws one line
 * graph per profile, each on its own tab. At startup, main builds the frame and runs the open
 * handler. That handler clears all state and calls processResults, which reads the file in three
 * passes: the time-point count, the profile descriptions, then the data rows. It then adds a
 * ResultsGraph tab for each profile number that has rows. Every graph paints and hit-tests from
 * the shared m_ResultsList, whose m_Results arrays the View menu switches between fitted and raw
 * values. The File menu saves the selected graph as a JPEG.
 */
import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;

public class ResultsViewer extends JFrame {

	/**
	 * Token index of the first fitted mean in a data row; parseString reads the six tokens before
	 * it as index, initial index, gene id, description, profile number and p-value.
	 */
	private final int FIRST_DATA_COLUMN = 6;
	/**
	 * Used instead when the header contains "Q Value", which shifts every data column right by
	 * one.
	 */
	private final int FIRST_DATA_COLUMN_WITH_QVALUE = 7;

	/**
	 * Number of time/dose points per row; it sizes each ResultDataStruct's arrays and the x axis,
	 * so it must be set before ReadDataFile runs.
	 */
	public int m_NumTimePoints;
	/**
	 * Starts as "", so the first open dialog has no file to preselect; ViewFileMenuHandler also
	 * passes this path to the shell.
	 */
	public String m_OutputFileName;

	/**
	 * Rows from every profile in file order; each graph filters by m_ProfileNum, and
	 * findClosestLine returns a position in this list.
	 */
	private ArrayList m_ResultsList;
	/**
	 * Graphs in tab order, so the View menu can relabel and repaint all of them together.
	 */
	private ArrayList m_GraphList;
	private JMenuBar m_MenuBar;
	private JRadioButtonMenuItem m_ViewRawMenuItem;
	private JRadioButtonMenuItem m_ViewFittedMenuItem;
	private JMenuItem m_ViewResultsFileMenuItem;
	private JTabbedPane m_TabbedPane;
	/**
	 * Graph on the selected tab, set by TabChangeListener; while it is null, saving and title
	 * updates are skipped.
	 */
	private ResultsGraph m_SelectedGraph;
	private TabChangeListener m_TabListener;
	public OpenMenuHandler m_OpenMenuHandler;
	/**
	 * Description texts in file order; entry k-1 belongs to profile k (see GetProfileDesc).
	 */
	private ArrayList m_ProfileDescList;
	/**
	 * Alias of this frame so inner handlers can use it as a dialog parent.
	 */
	private JFrame m_ResultsWindow;

	/**
	 * Builds the menus, tab pane and icon only; no data is loaded until processResults is called.
	 */
	public ResultsViewer() {
		m_ResultsList = new ArrayList();
		m_GraphList = new ArrayList();
		m_SelectedGraph = null;
		m_ProfileDescList = new ArrayList();
		m_ResultsWindow = this;
		m_OutputFileName = "";

		// Start Menu Bar Items
		JMenu fileMenu = new JMenu("File");
		fileMenu.setMnemonic('F');

		JMenuItem saveMenuItem = new JMenuItem("Save Image to File");
		saveMenuItem.setMnemonic('S');
		saveMenuItem.setToolTipText("Save the graph image to a JPG file");
		fileMenu.add(saveMenuItem);

		JMenuItem openMenuItem = new JMenuItem("Open");
		openMenuItem.setMnemonic('O');
		openMenuItem.setToolTipText("Open a new file");
		fileMenu.add(openMenuItem);
		
		SaveMenuHandler saveMenuHandler = new SaveMenuHandler();
		saveMenuItem.addActionListener(saveMenuHandler);

		m_OpenMenuHandler = new OpenMenuHandler();
		openMenuItem.addActionListener(m_OpenMenuHandler);


		JMenu viewMenu = new JMenu("View");
		viewMenu.setMnemonic('V');

		m_ViewFittedMenuItem = new JRadioButtonMenuItem("Plots of Fitted Means");
		m_ViewFittedMenuItem.setMnemonic('F');
		m_ViewFittedMenuItem.setToolTipText("Show the fitted mean values on the graph");
		viewMenu.add(m_ViewFittedMenuItem);

		m_ViewRawMenuItem = new JRadioButtonMenuItem("Plots of Raw Means");
		m_ViewRawMenuItem.setMnemonic('R');
		m_ViewRawMenuItem.setToolTipText("Show the raw mean values on the graph");
		viewMenu.add(m_ViewRawMenuItem);

		viewMenu.addSeparator();

		m_ViewResultsFileMenuItem = new JMenuItem("Summary Statistics");
		m_ViewResultsFileMenuItem.setMnemonic('E');
		m_ViewResultsFileMenuItem.setToolTipText("View the contents of the summary statistics file in Excel or Notepad");
		viewMenu.add(m_ViewResultsFileMenuItem);

		
		ViewMenuHandler viewMenuHandler = new ViewMenuHandler();
		m_ViewFittedMenuItem.addActionListener(viewMenuHandler);
		m_ViewRawMenuItem.addActionListener(viewMenuHandler);
		ViewFileMenuHandler viewFileMenuHandler = new ViewFileMenuHandler();
		m_ViewResultsFileMenuItem.addActionListener(viewFileMenuHandler);
		
		JMenu helpMenu = new JMenu("Help");
		helpMenu.setMnemonic('H');

		JMenuItem helpContentsMenuItem = new JMenuItem("Graph Help");
		helpContentsMenuItem.setMnemonic('G');
		helpContentsMenuItem.setToolTipText("Get help on this screen");
		helpMenu.add(helpContentsMenuItem);
		
		HelpMenuHandler helpMenuHandler = new HelpMenuHandler();
		helpContentsMenuItem.addActionListener(helpMenuHandler);

		// Makes the two view items mutually exclusive; fitted starts selected, which matches the
		// default axis label in ResultsGraph.
		ButtonGroup viewGroup = new ButtonGroup();
		viewGroup.add(m_ViewFittedMenuItem);
		viewGroup.add(m_ViewRawMenuItem);
		m_ViewFittedMenuItem.setSelected(true);

		m_MenuBar = new JMenuBar();
		m_MenuBar.add(fileMenu);
		m_MenuBar.add(viewMenu);
		m_MenuBar.add(helpMenu);

		setJMenuBar(m_MenuBar);
		// End Menu Bar Items

		m_TabbedPane = new JTabbedPane();
		getContentPane().add(m_TabbedPane);
		m_TabListener = new TabChangeListener();
		// The listener is temporarily removed whenever tabs could hold something other than a
		// ResultsGraph (see processResults and OpenMenuHandler).
		m_TabbedPane.addChangeListener(m_TabListener);

		// Determine path using LocatorClass
		LocatorClass locator = new LocatorClass();
		// The icon is looked up in the directory that LocatorClass reports.
		Image image = Toolkit.getDefaultToolkit().getImage(locator.pathString + "/GRAPH05.GIF");
		if (image != null) {
			this.setIconImage(image);
		}

		setSize(600, 600);
		
	}

	public static void main(String[] args) {
		try {
			// If the system look and feel can't be set, the exception is ignored and Swing's
			// default stays in effect.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch(Exception e) {}
    
		ResultsViewer vwr = new ResultsViewer();

		vwr.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// Runs after the constructor's setSize, so getBounds already reports the final 600x600
		// size.
		vwr.center();
		vwr.setVisible(true);

		// Opens the file dialog straight away; the handler never reads its event, so passing null
		// is enough.
		vwr.m_OpenMenuHandler.actionPerformed(null);
	}

	/**
	 * Centers the frame on the screen
	 */
	private void center() {
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		Rectangle rect = getBounds();

		// For example, a 1920x1080 screen and a 600x600 frame give a location of (660, 240).
		setLocation((screen.width - rect.width) / 2, (screen.height - rect.height) / 2);
	}

	/**
	 * This method opens the designated ouput file, and generates graphs for the values.
	 * 
	 * @param a_Filename The complete path of the output file
	 */
	public void processResults(String a_Filename) {
		// A count of 0 makes the overload read the number of time points from the file itself.
		processResults(a_Filename, 0);
	}

	/**
	 * Does not clear m_ResultsList, m_GraphList or the tabs; OpenMenuHandler clears them first, so
	 * calling this again directly would append to the earlier results.
	 */
	public void processResults(String a_Filename, int numTimePoints) {
		boolean resultsFound = false;

		m_OutputFileName = a_Filename;
		m_NumTimePoints = numTimePoints;

		File outputFile = new File(a_Filename);

		if (outputFile.exists()) {

			// Must come before ReadDataFile, because each parsed row's arrays are sized by
			// m_NumTimePoints.
			if (m_NumTimePoints == 0) {
				m_NumTimePoints = ReadNumTimePoints(a_Filename);
			}
			ReadProfileDescriptions(a_Filename);
			ReadDataFile(a_Filename);

			// Sets the upper bound of profile numbers to try; a profile whose number lies beyond
			// it gets no tab.
			int numProfiles = CalculateMaxNumProfiles(m_NumTimePoints);

			// The bound is inclusive and profile 0 is tried too.
			for (int i = 0; i <= numProfiles; i++) {
				if (FindResults(i)) {
					resultsFound = true;
					// The viewer is passed twice: once as the source of shared lists, once as the
					// parent frame for dialogs.
					final ResultsGraph graph = new ResultsGraph(this, i, this);
					// Brings the new graph's axis label in line with the current View selection.
					graph.ChangeView(m_ViewRawMenuItem.isSelected());
					m_GraphList.add(graph);
					// Adding the first tab selects it, which fires TabChangeListener and sets
					// m_SelectedGraph and the window title.
					m_TabbedPane.addTab("Profile #" + i, graph);
					graph.setSize(m_TabbedPane.getSize());
				}
			}

			if (!resultsFound) {
				// TabChangeListener casts the selected tab to ResultsGraph, which a JLabel is not,
				// so the listener must be gone before this tab is added; OpenMenuHandler re-adds
				// it on the next open.
				m_TabbedPane.removeChangeListener(m_TabListener);
				m_TabbedPane.addTab("No Results Found", new JLabel("No results found"));
			}

			setVisible(true);
		} else {
			JOptionPane.showMessageDialog(this, "The output file (" + a_Filename + ") was not found.", "Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * This method calculates the maximum number of possible profiles for a given number of time points
	 * 
	 * @param a_NumTimePoints
	 * @return
	 */
	private int CalculateMaxNumProfiles(int a_NumTimePoints) {
		// Returns 2(n-1) plus 2i for each i from 1 to n-3. For n=4 that is 6 + 2 = 8; for n=5 it
		// is 8 + 2 + 4 = 14; for n=3 it is 4; for n<=1 it is 0, so only profile 0 is checked.
		int returnValue = 0;

		if (a_NumTimePoints > 1) {
			returnValue = 2 * (a_NumTimePoints - 1);

			for (int i = 1; i < (a_NumTimePoints - 2); i++) {
				returnValue += (2*i);
			}
		}

		return returnValue;
	}

	/**
	 * This method parses the information from the gene expression data file, into an ArrayList of structures
	 * 
	 * @param a_Filename
	 */
	private void ReadDataFile(String a_Filename) {
		String tmpLine = "";
		int firstDataColumn = FIRST_DATA_COLUMN;

		try {
			BufferedReader rdr = new BufferedReader(new FileReader(a_Filename));

			// Skips lines until one starts with "Index\t", the column header; the data rows follow
			// it.
			while (tmpLine.indexOf("Index\t") != 0) {
				tmpLine = rdr.readLine();

				// With no header, the reader is reopened so parsing starts from the top;
				// parseString rejects lines that do not fit the row layout.
				if (tmpLine == null) {
					System.out.println("No header line found in " + a_Filename);
					rdr.close();
					rdr = new BufferedReader(new FileReader(a_Filename));
					tmpLine = "";
					break;
				}
			}

			// A "Q Value" column anywhere after the start of the header moves the data columns one
			// to the right.
			if ((tmpLine != null) && (tmpLine.indexOf("Q Value") > 0)) {
				firstDataColumn = FIRST_DATA_COLUMN_WITH_QVALUE;
			}

			while (tmpLine != null) {
				// The final readLine returns null; parseString then fails on it and returns false,
				// so nothing is added before the loop ends.
				tmpLine = rdr.readLine();

				ResultDataStruct resultStruct = new ResultDataStruct(m_NumTimePoints);

				if (resultStruct.parseString(tmpLine, firstDataColumn)) {
					// Keeps each new row's displayed values in step with the current View menu
					// choice.
					resultStruct.toggleViewResults(m_ViewRawMenuItem.isSelected());
					m_ResultsList.add(resultStruct);
				}
			}

			rdr.close();
		} catch (Exception e) {
			System.out.println("Exception in ReadDataFile (" + a_Filename + "): " + e.getMessage());
		}
	}

	/**
	 * This method parses the number of time points for which data was collected
	 * 
	 * @param a_Filename
	 */
	private int ReadNumTimePoints(String a_Filename) {
		String tmpLine = "";
		int returnValue = 0;
		// For example, the line "Dose groups/Time points\t5" yields 5.
		String SEARCH_STR = "Dose groups/Time points\t";

		try {
			BufferedReader rdr = new BufferedReader(new FileReader(a_Filename));

			while (tmpLine != null) {
				tmpLine = rdr.readLine();
				int strPos = (tmpLine != null) ? tmpLine.indexOf(SEARCH_STR) : -1;

				if (strPos >= 0) {
					String tmpStr = tmpLine.substring(strPos + SEARCH_STR.length());
					// A missing line leaves the result at 0, and text that isn't a number throws
					// and also gives 0.
					returnValue = Integer.parseInt(tmpStr);
					break;
				}
			}

			rdr.close();
		} catch (Exception e) {
			System.out.println("Exception in ReadDataFile (" + a_Filename + "): " + e.getMessage());
			returnValue = 0;
		}

		return returnValue;
	}

	private void ReadProfileDescriptions(String a_Filename) {
		String tmpLine = "";

		m_ProfileDescList.clear();

		try {
			BufferedReader rdr = new BufferedReader(new FileReader(a_Filename));

			// tmpLine starts as "", so the first pass goes to the else branch and reads the first
			// line.
			do {
				// The marker must start the line.
				if (tmpLine.indexOf("Profile Selections:") == 0) {
					// Each line after the marker adds the text after its first tab; a line with no
					// tab adds the whole line, since indexOf returns -1. Reading stops once a line
					// starting with "Index\t" has been read.
					while (tmpLine.indexOf("Index\t") != 0) {
						tmpLine = rdr.readLine();

						if (tmpLine == null) {
							break;
						}

						int tabPos = tmpLine.indexOf('\t');
						String desc = tmpLine.substring(tabPos + 1);
						m_ProfileDescList.add(desc);
					}

					rdr.close();
					// Returns as soon as the block is read; the message below is printed only when
					// no marker line exists.
					return;
				} else {
					tmpLine = rdr.readLine();
				}
			} while (tmpLine != null);

			System.out.println("No profile descriptions found in " + a_Filename);
			rdr.close();

		} catch (Exception e) {
			System.out.println("Exception in ReadProfileDescriptions (" + a_Filename + "): " + e.getMessage());
		}
	}

	/**
	 * Linear scan that returns true on the first row with this profile number.
	 */
	private boolean FindResults(int a_ProfileNum) {
		boolean returnValue = false;

		for (int i=0; i< m_ResultsList.size(); i++) {
			final ResultDataStruct resultStruct = (ResultDataStruct)m_ResultsList.get(i);

			if (resultStruct.m_ProfileNum == a_ProfileNum) {
				returnValue = true;
				break;
			}
		}

		return returnValue;
	}

	private class SaveMenuHandler implements ActionListener {
		public void actionPerformed(ActionEvent event) {
			// Does nothing until a tab has been selected.
			if (m_SelectedGraph != null) {
				JFileChooser fileChooser = new JFileChooser();
				// Receives the outer instance because the filter relies on getExtension.
				JpgFileFilter filter = new JpgFileFilter(ResultsViewer.this);
				fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
				fileChooser.setFileFilter(filter);

				int result = fileChooser.showSaveDialog(getContentPane());

				if (result == JFileChooser.APPROVE_OPTION) {
					String filename = fileChooser.getSelectedFile().getPath();

					String ext = getExtension(fileChooser.getSelectedFile());

					// A name with no extension gets ".jpg" added, so "plot" becomes "plot.jpg"; a
					// name that already has an extension is kept unchanged, whatever it is.
					if (ext.length() == 0) {
						filename = filename + ".jpg";
					}

					m_SelectedGraph.saveComponentAsJPEG(filename);
				}

				getContentPane().invalidate();
			}
		}
	}

	private class OpenMenuHandler implements ActionListener {
		public void actionPerformed(ActionEvent event) {
			JFileChooser fc = new JFileChooser();
			
			File file = new File(m_OutputFileName);
			
			// Opens the dialog on the previously loaded file, if it still exists.
			if (file.exists()) {
				fc.setSelectedFile(file);
				fc.setCurrentDirectory(file);
				
			}
			
			int returnVal =  fc.showDialog(m_ResultsWindow, "Select Results File");
			
			if (returnVal == JFileChooser.APPROVE_OPTION) {
				m_OutputFileName = fc.getSelectedFile().getAbsolutePath();
				
				m_ResultsList.clear();
				m_GraphList.clear();
				m_ProfileDescList.clear();
				m_SelectedGraph = null;
				
				// With the listener attached, removeAll could fire stateChanged while no
				// ResultsGraph is selected, and profileNum() would then be called on null.
				// Re-adding it here also restores it after a "No Results Found" load.
				m_TabbedPane.removeChangeListener(m_TabListener);
				m_TabbedPane.removeAll();
				m_TabbedPane.addChangeListener(m_TabListener);
				
				// The single-argument overload passes 0, so the time-point count is read again
				// from the newly chosen file.
				processResults(m_OutputFileName);
			}
		}
	}

	private class ViewFileMenuHandler implements ActionListener {
		public void actionPerformed(ActionEvent event) {
			try {
				Runtime rt = Runtime.getRuntime();
				// Asks the Windows shell, through rundll32, to open the file with its associated
				// program; where rundll32 can't be run, exec throws and the message below is
				// shown.
				rt.exec(new String[] {"rundll32", "shell32.dll", "ShellExec_RunDLL", m_OutputFileName});
			} catch (Exception e) {
				JOptionPane.showMessageDialog(null, "This option is not available on this system");
			}
		}
	}


	private class ViewMenuHandler implements ActionListener {
		public void actionPerformed(ActionEvent event) {
			boolean viewRawData = false;
			String suffix = "";
			String prefix = "";

			// The menu item that fired decides the mode.
			if (event.getSource() == m_ViewRawMenuItem) {
				viewRawData = true;
				prefix = "Raw Means";
			} else {
				viewRawData = false;
				prefix = "Fitted Means";
			}

			if (m_SelectedGraph != null) {
				suffix = GetProfileDesc(m_SelectedGraph.profileNum());
			}

			// Rewrites m_Results in every row of every profile, because all graphs paint from
			// these shared arrays.
			for (int i=0; i < m_ResultsList.size(); i++) {
				ResultDataStruct resultStruct = (ResultDataStruct)m_ResultsList.get(i);

				resultStruct.toggleViewResults(viewRawData);
			}

			for (int i=0; i< m_GraphList.size(); i++) {
				ResultsGraph tmpGraph = (ResultsGraph)m_GraphList.get(i);
				// ChangeView relabels the axis, forces the scaling to be recomputed and repaints.
				tmpGraph.ChangeView(viewRawData);

				if (tmpGraph == m_SelectedGraph) {
					setTitle(prefix + " for Profile #" + m_SelectedGraph.profileNum() + suffix);
				}
			}
		}
	}

	/**
	 * Profile k uses entry k-1; for example, profile 3 with "up-down" stored at position 2 yields
	 * " (up-down)". Profile 0, or a number past the end of the list, yields "".
	 */
	private String GetProfileDesc(int a_ProfileNum) {
		final String returnValue;
		if (a_ProfileNum > 0 && m_ProfileDescList.size() >= a_ProfileNum) {
			returnValue = " (" + m_ProfileDescList.get(a_ProfileNum-1) + ")";
		} else {
			returnValue = "";
		}
		
		return returnValue;
	}
	
	private class HelpMenuHandler implements ActionListener {
		public void actionPerformed(ActionEvent event) {
			// Determine path for help file using LocatorClass
			LocatorClass locator = new LocatorClass();
			// The help page is resolved in the directory that LocatorClass reports.
			new HelpWindow("", locator.pathString + "/graph_help.htm");
		}
	}
	
	private class TabChangeListener implements ChangeListener {
		public void stateChanged(ChangeEvent event) {
			String prefix;
			if (m_ViewRawMenuItem.isSelected()) {
				prefix = "Raw Means";
			} else {
				prefix = "Fitted Means";
			}
			
			// The cast assumes every tab holds a ResultsGraph, which is why the listener is
			// removed before the "No Results Found" label tab is added.
			m_SelectedGraph = (ResultsGraph)m_TabbedPane.getSelectedComponent();
			String suffix = GetProfileDesc(m_SelectedGraph.profileNum());

			setTitle(prefix + " for Profile #" + m_SelectedGraph.profileNum() + suffix);
		}
	}

	public static class JpgFileFilter extends FileFilter {
		private final ResultsViewer resultsViewer;

		public JpgFileFilter(final ResultsViewer resultsViewer) {
			this.resultsViewer = resultsViewer;
		}


		@Override
		public boolean accept(File f) {
			// Directories are accepted so the user can still navigate in the chooser.
			if (f.isDirectory()) {
				return true;
			}

			final String extension = resultsViewer.getExtension(f);

			// getExtension lowercases its result, so "photo.JPG" and "photo.jpeg" both pass.
			if (extension != "") {	// the else will return false for the case of no extension
				if (extension.equals("jpg") ||
						extension.equals("jpeg")) {
					return true;
				} else {
					return false;
				}
			}

			return false;
		}

		@Override
		public String getDescription() {
			return "Images (JPG)";
		}
	}

	/*
	 * Get the extension of a file.
	 */  
	private String getExtension(File f) {
		String ext = "";
		String s = f.getName();
		// Only the text after the last dot counts, and only when that dot is neither first nor
		// last: "Graph.JPG" gives "jpg", while ".hidden" and "name." give "".
		int i = s.lastIndexOf('.');

		if (i > 0 &&  i < s.length() - 1) {
			ext = s.substring(i+1).toLowerCase();
		}

		return ext;
	}


	/**
	 * One parsed data row. m_Results holds the values currently shown (fitted or raw), while the
	 * other two arrays keep both sets.
	 */
	public class ResultDataStruct {
		public int m_Index;
		public int m_InitialIndex;
		public String m_GeneId;
		public int m_ProfileNum;
		public double m_PValue1;
		public double[] m_FittedResults;
		public double[] m_RawResults;
		public double[] m_Results;
		public String m_GeneName;
		public String m_GeneDesc;
		public String m_GeneSymbol;
		public String m_GeneOntology;
		private int m_NumTimePoints;

		public ResultDataStruct(int numTimePoints) {
			m_NumTimePoints = numTimePoints;
			m_FittedResults = new double[numTimePoints];
			m_RawResults = new double[numTimePoints];
			m_Results = new double[numTimePoints];
		}

		/*
		 * This method will iterate through the column values from the output file, and store them in
		 * the current instance of this structure.
		 */
		public boolean parseString(String a_String, int a_FirstDataColumn) {
			boolean returnValue = true;

			int index = 0;

			// Determine the last array index for Fitted method average
			int lastFittedPoint = m_NumTimePoints + a_FirstDataColumn;

			// Determine the last array index for Raw data average
			int lastRawMean = (m_NumTimePoints*2) + a_FirstDataColumn;
			
			// Requires 3n columns after the leading ones, although only the first 2n are read. For
			// n=4 and column 6: fitted values are tokens 6-9, raw values are tokens 10-13, tokens
			// 14-17 are required but unread, and name, symbol and ontology are tokens 18-20 when
			// present.
			int minLength = (m_NumTimePoints * 3) + a_FirstDataColumn;

			try {
				// A null line throws here and is caught below, so it returns false.
				String[] tokens = a_String.split("\t");

				if (tokens.length < minLength) {
					return false;
				}
				
				m_Index = Integer.parseInt (tokens[index++]);
				m_InitialIndex = Integer.parseInt (tokens[index++]);
				m_GeneId = tokens[index++];
				m_GeneDesc = tokens[index++];
				m_ProfileNum = Integer.parseInt (tokens[index++]);
				// When the Q-value layout is in use, token 6 is skipped because the fitted loop
				// starts at 7.
				m_PValue1 = Double.parseDouble (tokens[index++]);

				for (index = a_FirstDataColumn; index < lastFittedPoint; index++) {
					m_FittedResults[index - a_FirstDataColumn] = Double.parseDouble (tokens[index]);
					// m_Results starts out as the fitted values; toggleViewResults may replace
					// them afterwards.
					m_Results[index - a_FirstDataColumn] = m_FittedResults[index - a_FirstDataColumn];
				}

				for (index = lastFittedPoint; index < lastRawMean; index++) {
					m_RawResults[index - lastFittedPoint] = Double.parseDouble (tokens[index]);
				}

				if (tokens.length > minLength) {
					m_GeneName = tokens[minLength];
				} else {
					m_GeneName = "";
				}
				
				if (tokens.length > minLength+1) {
					m_GeneSymbol = tokens[minLength+1];
				} else {
					m_GeneSymbol = "";
				}
				
				if (tokens.length > minLength+2) {
					m_GeneOntology = tokens[minLength+2];
				} else {
					m_GeneOntology = "";
				}

			} catch (Exception e) {
				// A number that fails to parse rejects the row; fields set before the failure
				// stay, but the caller then discards the struct.
				returnValue = false;
			}

			return returnValue;
		}

		/**
		 * Painting and hit-testing read only m_Results, so this copy is what switches the plotted
		 * values.
		 */
		public void toggleViewResults(boolean a_ViewRawData) {
			if (a_ViewRawData) {
				for (int i=0; i < m_NumTimePoints; i++) {
					m_Results[i] = m_RawResults[i];
				}
			} else {
				for (int i=0; i < m_NumTimePoints; i++) {
					m_Results[i] = m_FittedResults[i];
				}
			}
		}

		public String describeGene() {
			String returnValue = "Gene ID: " + m_GeneId;

			if (m_GeneDesc.length() > 0) {
				returnValue += "\nInformation From Input File:\n  Description: " + m_GeneDesc;
			}
			
			// Requires m_GeneName, m_GeneSymbol and m_GeneOntology to be non-null, which a
			// successful parseString ensures.
			if ((m_GeneName.length() > 0) || (m_GeneSymbol.length() > 0) || (m_GeneOntology.length() > 0)) {
				returnValue += "\nInformation From Ontology File:";
			}
			
			if (m_GeneName.length() > 0) {
				returnValue += "\n  Name: " + m_GeneName;
			}
			
			if (m_GeneSymbol.length() > 0) {
				returnValue += "\n  Symbol: " + m_GeneSymbol;
			}
			
			if (m_GeneOntology.length() > 0) {
				// A long ontology is split after the first ';' found at least 75 characters past
				// the current line start. For example, with a ';' at index 80, the first line
				// covers characters 0-80 and the next search starts at 156; whatever remains after
				// the last split is appended last.
				if (m_GeneOntology.length() > 75) {
					int strPos1 = 0;
					int strPos2 = m_GeneOntology.indexOf(";", 75);
					
					returnValue += "\n  Ontology: ";
					
					while (strPos2 > -1) {
						returnValue += m_GeneOntology.substring(strPos1, strPos2+1) + "\n   ";
						strPos1 = strPos2 + 1;
						strPos2 = m_GeneOntology.indexOf(";", strPos1+75);
					}
					
					returnValue += m_GeneOntology.substring(strPos1) + "\n";
				} else {
					returnValue += "\n Ontology: " + m_GeneOntology;
				}
			}
			
			return returnValue;
		}
	}

	/**
	 * Tab content for one profile; it holds the drawing panel and the scaling values that paint
	 * computes lazily from the panel size.
	 */
	public static class ResultsGraph extends JPanel {
		private int m_ProfileNum;
		private GraphPanel m_GraphPanel;
		private double m_YScaleFactor;
		private double m_YOffset;
		private double m_XScaleFactor;
		private double m_XOffset;
		private int m_height;
		private int m_width;
		private double m_MinY;
		private double m_MaxY;
		private boolean m_SavingImage;
		private boolean m_ViewRawData;
		private ResultsGraph m_ThisGraph;
		/**
		 * Holds the m_Index value of the highlighted row, not its list position; -1 means nothing
		 * is highlighted.
		 */
		private int m_SelectedResult;
		private String m_YAxisStr;
		private JFrame m_ParentFrame;
		/**
		 * Pixels kept free at the bottom for x-axis ticks and labels; DEAD_X_REGION below does the
		 * same on the left for the y axis.
		 */
		final int DEAD_Y_REGION = 40;
		final int DEAD_X_REGION = 60;
		final int TICK_HEIGHT = 10;
		/**
		 * Length of the colour cycle; the eighth row of a profile reuses the first colour.
		 */
		final int MAX_COLORS = 7;
		private Color[] m_ColorArray;
		private final ResultsViewer resultsViewer;

		public ResultsGraph(final ResultsViewer resultsViewer, final int profileNum, final JFrame parent) {
			this.resultsViewer = resultsViewer;
			m_ThisGraph = this;
			m_ParentFrame = parent;
			m_SelectedResult = -1;
			m_YAxisStr = "Fitted Mean Values";
			m_ColorArray = new Color[MAX_COLORS];
			m_ColorArray[0] = Color.BLUE;
			m_ColorArray[1] = Color.GREEN;
			m_ColorArray[2] = Color.ORANGE;
			m_ColorArray[3] = Color.RED;
			m_ColorArray[4] = new Color(0,128,200);
			m_ColorArray[5] = new Color(128,128,0);
			m_ColorArray[6] = new Color(0, 100, 0);

			m_ProfileNum = profileNum;

			m_GraphPanel = new GraphPanel(this);
			setLayout(new GridLayout(0,1,0,0));
			add(m_GraphPanel);

			setVisible(true);
		}

		@SuppressWarnings("serial")
		private static class GraphPanel extends JPanel {
			private final ResultsGraph resultsGraph;

			public GraphPanel(final ResultsGraph resultsGraph) {
				this.resultsGraph = resultsGraph;
				addMouseListener(new MouseAdapterClass());
			}

			private class MouseAdapterClass implements MouseListener {
				public void mousePressed(MouseEvent evt) {}
				public void mouseReleased(MouseEvent evt) {}

				public void mouseClicked(MouseEvent e) {
					// The result is a position in m_ResultsList, or -1 when the click is outside
					// the plotted x range.
					int index = findClosestLine(e.getX(), e.getY());

					if (index > -1) {
						ResultDataStruct rds = (ResultDataStruct)resultsGraph.resultsViewer.m_ResultsList.get(index);
						// The row's m_Index is stored, and paint compares against it to pick the
						// thick stroke.
						resultsGraph.m_SelectedResult = rds.m_Index;
						resultsGraph.m_ThisGraph.repaint();

						JOptionPane.showMessageDialog(resultsGraph.resultsViewer.getContentPane(), rds.describeGene(),"Selected (Highlighted) Gene", JOptionPane.INFORMATION_MESSAGE);
					} else {
						// A click away from every line clears the highlight.
						resultsGraph.m_SelectedResult = -1;
						resultsGraph.m_ThisGraph.repaint();
					}
				}

				public void mouseEntered(MouseEvent e) {}
				public void mouseExited(MouseEvent e) {}
			}

			@Override
			public void paint(Graphics g) {
				int colorIndex = 0;

				DecimalFormat decFormat = new DecimalFormat("0.00");

				super.paint(g);
				Graphics2D g2d = (Graphics2D) g;
				g2d.setStroke(new BasicStroke(2f));

				final Dimension size = resultsGraph.m_GraphPanel.getSize();

				// Scaling is recomputed only when the panel size differs from the last one seen;
				// ChangeView forces this by setting m_height to 0.
				if ((size.height != resultsGraph.m_height) || (size.width != resultsGraph.m_width)) {
					resultsGraph.m_height = size.height;
					resultsGraph.m_width = size.width;
					resultsGraph.calculateScaling();
				}

				final Rectangle rect = getBounds();

				g.setColor(Color.WHITE);
				g.fillRect(0, 0, rect.width, rect.height);

				g.setColor(Color.BLACK);
				g.drawLine(resultsGraph.DEAD_X_REGION, size.height - resultsGraph.DEAD_Y_REGION, size.width, size.height - resultsGraph.DEAD_Y_REGION);	// X axis
				g.drawLine(resultsGraph.DEAD_X_REGION, size.height - resultsGraph.DEAD_Y_REGION, resultsGraph.DEAD_X_REGION, 0);	// Y axis

				for (int i=0; i< resultsGraph.resultsViewer.m_NumTimePoints; i++) {
					// Point i+1 sits at (i+1)*m_XScaleFactor + m_XOffset. With width 500 and 4
					// points, the scale is 111.1 and the offset is 5, so the ticks land near x =
					// 116, 227, 338 and 449.
					final int startX = (int)((i+1) * resultsGraph.m_XScaleFactor + resultsGraph.m_XOffset);
					final int startY = size.height - resultsGraph.DEAD_Y_REGION + resultsGraph.TICK_HEIGHT;
					final int endY = size.height - resultsGraph.DEAD_Y_REGION - resultsGraph.TICK_HEIGHT;

					g.drawLine(startX, startY, startX, endY);	// X axis tick marks
					g.drawString(String.valueOf(i + 1), startX - 2, startY + 13);	// X axis labels
				}
				// Centres the title under the midpoint between the first and last points, then
				// shifts it left to account for the text width.
				int startX = (int)(((resultsGraph.resultsViewer.m_NumTimePoints+1)/2.0) * resultsGraph.m_XScaleFactor + resultsGraph.m_XOffset - 5);
				int startY = size.height - 4;
				g.drawString("Time/Dose Points", startX-35, startY);	// X axis label title

				// Y axis label title
				startX = 3;
				// The y title is drawn one character per 15 pixels, centred on the plot height,
				// and starts at 0 if it is too tall to fit.
				startY = (size.height - resultsGraph.DEAD_Y_REGION - (resultsGraph.m_YAxisStr.length() * 15))/2;
				if (startY < 0) {
					startY = 0;
				}
				for (int i=0; i < resultsGraph.m_YAxisStr.length(); i++) {
					int endY = startY + (i * 15);
					g.drawString(resultsGraph.m_YAxisStr.substring(i, i+1), startX, endY);
				}

				for (int i=1; i< 6; i++) {
					startX = resultsGraph.DEAD_X_REGION-resultsGraph.TICK_HEIGHT;
					int endX = resultsGraph.DEAD_X_REGION+resultsGraph.TICK_HEIGHT;
					// Tick i lies at (6-i)/6 of the plot height and is labelled min +
					// range*(i-1)/4, so tick 1 shows the minimum and tick 5 the maximum, matching
					// where calculateScaling places those values.
					startY = ((size.height - resultsGraph.DEAD_Y_REGION) * (6-i)) / 6;

					g.drawLine(startX, startY, endX, startY);	// Y axis tick marks

					String yStr = decFormat.format(resultsGraph.m_MinY + (((resultsGraph.m_MaxY-resultsGraph.m_MinY) * (i-1)) / 4.0));
					g.drawString(yStr, 20, startY + 4);	// Y axis labels
				}

				g2d.setStroke(new BasicStroke(1f));
				g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

				for (int i=0; i< resultsGraph.resultsViewer.m_ResultsList.size(); i++) {
					ResultDataStruct resultStruct = (ResultDataStruct)resultsGraph.resultsViewer.m_ResultsList.get(i);

					if (resultStruct.m_ProfileNum == resultsGraph.m_ProfileNum) {
						// The selected row is drawn with a 4-pixel stroke, which is reset to 1
						// afterwards so the rows after it are not affected.
						if (resultStruct.m_Index == resultsGraph.m_SelectedResult) {
							g2d.setStroke(new BasicStroke(4f));
						}
						g.setColor(resultsGraph.m_ColorArray[colorIndex]);

						// Draws the n-1 segments joining consecutive time points.
						for (int j=1; j < resultsGraph.resultsViewer.m_NumTimePoints; j++) {
							startX= (int)(j * resultsGraph.m_XScaleFactor + resultsGraph.m_XOffset);
							int endX = (int)((j+1) * resultsGraph.m_XScaleFactor + resultsGraph.m_XOffset);
							startY = (int)(resultStruct.m_Results[j-1] * resultsGraph.m_YScaleFactor + resultsGraph.m_YOffset);
							int endY = (int)(resultStruct.m_Results[j] * resultsGraph.m_YScaleFactor + resultsGraph.m_YOffset);
							g.drawLine(startX, startY, endX, endY);
						}


						if (resultStruct.m_Index == resultsGraph.m_SelectedResult) {
							g2d.setStroke(new BasicStroke(1f));
						}
						colorIndex++;
						if (colorIndex >= resultsGraph.MAX_COLORS) {
							colorIndex = 0;
						}
					}
				}
			}

			private int findClosestLine(int a_X, int a_Y) {
				int returnValue = -1;
				int startX;
				int startY;
				int endX;
				int endY;
				double minDist = 99999999.0;
				double tmpDist;

				// Determine if the selected point is out of range on the x axis
				if (a_X < (resultsGraph.m_XScaleFactor + resultsGraph.m_XOffset)) {
					return -1;
				}

				if (a_X > ((resultsGraph.resultsViewer.m_NumTimePoints * resultsGraph.m_XScaleFactor) + resultsGraph.m_XOffset)) {
					return -1;
				}

				for (int i=0; i< resultsGraph.resultsViewer.m_ResultsList.size(); i++) {
					ResultDataStruct resultStruct = (ResultDataStruct)resultsGraph.resultsViewer.m_ResultsList.get(i);

					if (resultStruct.m_ProfileNum == resultsGraph.m_ProfileNum) {

						for (int j=1; j < resultsGraph.resultsViewer.m_NumTimePoints; j++) {
							// Uses the same coordinate formulas as paint, so distances are
							// measured to the lines as drawn.
							startX = (int)(j * resultsGraph.m_XScaleFactor + resultsGraph.m_XOffset);
							endX = (int)((j+1) * resultsGraph.m_XScaleFactor + resultsGraph.m_XOffset);
							startY = (int)(resultStruct.m_Results[j-1] * resultsGraph.m_YScaleFactor + resultsGraph.m_YOffset);
							endY = (int)(resultStruct.m_Results[j] * resultsGraph.m_YScaleFactor + resultsGraph.m_YOffset);

							tmpDist = findDistance(a_X, a_Y, startX, startY, endX, endY);

							// Only non-negative distances count, which drops the -1 returned for
							// segments not beside the click. There is no distance limit, so the
							// nearest qualifying line wins.
							if ((tmpDist >= 0.0) && (tmpDist < minDist)) {
								minDist = tmpDist;
								returnValue = i;
							}
						}

					}
				}

				return returnValue;
			}

			private double findDistance(int x3, int y3, int x1, int y1, int x2, int y2) {
				double returnValue = 0.0;
				double newX;
				double newY;

				// u is where the click projects onto the segment. For segment (0,0)-(10,0) and
				// click (5,3), u is 0.5, the projected point is (5,0), and the result is 9, a
				// squared distance that is fine for comparisons. A zero-length segment gives 0/0 =
				// NaN, which the caller's >= 0 test rejects.
				double u = (double)(((x3 - x1) * (x2 - x1)) + ((y3 - y1) * (y2 - y1))) /
				(((x2 - x1) * (x2 -x1)) + ((y2 - y1) * (y2 - y1)));

				// A projection beyond either end means the click isn't alongside this segment.
				if ((u < 0.0) || (u > 1.0)) {
					return -1.0;
				}

				newX = x1 + (u * (x2 - x1));
				newY = y1 + (u * (y2 - y1));

				returnValue = ((newX - x3) * (newX - x3)) + ((newY - y3) * (newY - y3));

				return returnValue;
			}
		}

		private void calculateScaling() {
			// The range is taken from m_RawResults of this profile's rows, even while fitted
			// values are displayed.
			double minValue = 9999.9;
			double maxValue = -9999.9;

			for (int i=0; i < resultsViewer.m_ResultsList.size(); i++) {
				final ResultDataStruct resultStruct = (ResultDataStruct)resultsViewer.m_ResultsList.get(i);

				if (resultStruct.m_ProfileNum == m_ProfileNum) {
					for (int j=0; j < resultsViewer.m_NumTimePoints; j++) {
						if (resultStruct.m_RawResults[j] < minValue) {
							minValue = resultStruct.m_RawResults[j];
						}

						if (resultStruct.m_RawResults[j] > maxValue) {
							maxValue = resultStruct.m_RawResults[j];
						}
					}
				}
			}

			// Enforces a minimum range of 0.01 so a flat profile does not cause a division by
			// zero.
			if (maxValue < (minValue + 0.01)) {
				maxValue = minValue + 0.01;
			}

			// The data range fills the middle 4/6 of the plot height. For a usable height of 500
			// with min 0 and max 2, the scale is -166.7 and the offset is 416.7, so 2 maps to 83.3
			// and 0 maps to 416.7. The negative scale makes larger values appear higher.
			m_YScaleFactor = -1.0 * (m_height-DEAD_Y_REGION) / ((maxValue-minValue) * 1.5);
			m_YOffset = (m_height-DEAD_Y_REGION) / 6.0 - (m_YScaleFactor * maxValue);

			m_XScaleFactor = m_width / (resultsViewer.m_NumTimePoints + 0.5);
			// Point 1 sits half a step past the y axis; with width 500 and 4 points, the step is
			// 111.1 and the offset is 60 - 55 = 5.
			m_XOffset = DEAD_X_REGION - (int)(m_XScaleFactor / 2.0);

			m_MinY = minValue;
			m_MaxY = maxValue;
		}

		public void ChangeView(boolean a_ViewRawData) {
			m_ViewRawData = a_ViewRawData;

			if (m_ViewRawData == true) {
				m_YAxisStr = "Raw Mean Values";
			} else {
				m_YAxisStr = "Fitted Mean Values";
			}

			// Zeroing the cached height makes the next paint call calculateScaling.
			m_height = 0;

			m_ThisGraph.paintAll(m_ThisGraph.getGraphics());
		}

		public void saveComponentAsJPEG(String filename) {
			final Dimension size = m_GraphPanel.getSize();
			// The image matches the on-screen panel size; the panel paints itself onto it off
			// screen.
			BufferedImage myImage = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
			Graphics2D g2 = myImage.createGraphics();
			resultsViewer.getContentPane().setBackground(Color.WHITE);

			m_SavingImage = true;
			m_GraphPanel.paint(g2);
			m_SavingImage = false;

			// The stream is closed automatically; any write or encode failure is reported in a
			// dialog on the parent frame.
			try (OutputStream out = new FileOutputStream(filename)) {
				JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(out);
				encoder.encode(myImage);
			} catch (Exception e) {
				System.out.println(e);
				JOptionPane.showMessageDialog(m_ParentFrame, "The image could not be saved: " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			}
		}

		public int profileNum() {
			return m_ProfileNum;
		}

	}

}
