package app.board;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.util.ArrayList;

import nl.evmera.gridmaster.MainActivity;
import nl.evmera.gridmaster.R;

public class SgfDocument {

	public boolean flipped;
	public int nodeCount;
	/* Root of the collection of game trees in the file */
	public GameNode collection;
	/* Current node */
	public GameNode current;
	public ArrayList<GameNode> leafNodes;
	public Game board;// Board the document is shown on
	public NumberValue style;
	/* Node last taken over by switchToSelected */
	public GameNode lastSwitched = null;
	public boolean reportErrors = false;// Whether to display a message when a property is malformed
	/**
	 * Nodes with a nonzero dataOffset point into this buffer. It may only grow at its end, as
	 * switchToSelected does, or existing node offsets would read the wrong bytes.
	 */
	public byte[] data;// Buffer representing a file of SGF nodes
	public File file;
	public String charsetName;// Charset used for text properties

	/**
	 * Loads a document from a file, extracting the sgf files from a zip archive
	 *
	 * @param game Game instance to contain the loaded move list
	 * @param file File containing a collection of one or more game trees
	 * @throws IOException Problem loading the file
	 */
	public SgfDocument(Game game, File file) throws IOException {
		// 1<<25 is 33554432 bytes, so files of 32 MiB or more are refused before reading.
		if(file.length()>=1<<25)
			throw new IOException("File exceeds max allowed size");
		data = null;
		String fileName=file.getName();
		// Only the name's ending is checked, so any name ending in "zip" in any case is opened as
		// an archive.
		if(fileName.toLowerCase().endsWith("zip")) {
			InputStream instream=new FileInputStream(file);
			org.apache.commons.compress.archivers.zip.ZipArchiveInputStream zis;
			try {
				zis=new org.apache.commons.compress.archivers.ArchiveStreamFactory().createArchiveInputStream("zip",instream);
			} catch (org.apache.commons.compress.archivers.ArchiveException e) {
				instream.close();
				throw new IOException("ArchiveException:"+e.getMessage());
			}
			org.apache.commons.compress.archivers.zip.ZipArchiveEntry entry;
			ByteArrayOutputStream binstream=new ByteArrayOutputStream();
			byte[] buff=new byte[1024];
			try {
				while ((entry = zis.getNextEntry()) != null) {
					if (entry.isDirectory()==false) {
						// All .sgf entries are appended to one buffer in archive order, so several
						// files load as one collection with several trees. Other entries are not read.
						if(entry.getName().toLowerCase().endsWith("sgf")) {
							int count;
							while((count = zis.read(buff)) > 0) {
								binstream.write(buff, 0, count);
							}
						}
					}
				}
			} finally {
				zis.close();
				instream.close();
			}
			data=binstream.toByteArray();
			binstream.close();
		}
		else {
			data=FileUtils.readBytes(file);
		}
		// A buffer of fewer than 2 bytes cannot hold a tree.
		if(data==null||data.length<2) {
			throw new IOException("Missing sgf content");
		}
		initialize(game);
		// initialize clears file, so it is set only afterwards.
		this.file = file;
		parseTree();
	}

	/**
	 * Maps 'a'..'z' to 0..25 and 'A'..'Z' to 26..51. Example: 'c' gives 2 and 'C' gives 28.
	 * Anything else gives -1.
	 */
	public static int coordIndex(char coord) {
		if (Character.isLowerCase(coord))
			return coord - 'a';
		if (Character.isUpperCase(coord))
			return coord - 'A' + 26;
		return -1;
	}

	/*
	 * Remove escape backslashes and replace whitespace characters with spaces
	 */
	public static String cleanText(String text) {
		StringBuilder result = new StringBuilder();
		for (int offset = 0; offset < text.length(); offset++) {
			switch (text.charAt(offset)) {
			// The case falls through, so the character after a backslash is kept literally. A
			// trailing lone backslash is dropped. Example: "a\]b" gives "a]b".
			case '\\':
				if (++offset >= text.length())
					return result.toString();
			default:
				if (text.charAt(offset) <= ' ')
					result.append(' ');
				else
					result.append(text.charAt(offset));
			}
		}
		return result.toString();
	}

	/*
	 * Escape backslashes and closing brackets, keep line feeds and clip trailing
	 * whitespace
	 */
	public static String escapeAndTrim(String text) {
		StringBuilder output = new StringBuilder();
		int originalWidth = 0;
		if (text != null)
			for (int index = 0; index < text.length(); index++) {
				if (text.charAt(index) == '\\' || text.charAt(index) == ']')
					output.append('\\');
				if (text.charAt(index) > ' ' || text.charAt(index) == '\n'
						|| text.charAt(index) == '\r')
					output.append(text.charAt(index));
				else
					output.append(' ');
				// Only characters above 31 move the cut point. Trailing line feeds and tabs are
				// clipped, while trailing spaces stay. Example: "ab \n" gives "ab ".
				if (text.charAt(index) > 31)
					originalWidth = output.length();
			}
		return output.substring(0, originalWidth);
	}

	/*
	 * Escape backslashes and closing brackets and replace whitespace with spaces
	 */
	public static String escapeValue(String text) {
		StringBuilder output = new StringBuilder();
		if (text != null)
			for (int index = 0; index < text.length(); index++) {
				// Example: "a]b\n" gives "a\]b ".
				if (text.charAt(index) == '\\' || text.charAt(index) == ']')
					output.append('\\');
				if (text.charAt(index) > ' ')
					output.append(text.charAt(index));
				else
					output.append(' ');
			}
		return output.toString();
	}

	/**
	 * Checks the file header, parses the node tree and applies the root
	 * properties of the first game
	 *
	 * @throws IOException Encountered data cannot be converted to a valid document
	 */
	public final void parseTree() throws IOException {
		reportErrors = true;
		// The search for '(' stops two bytes before the end. In files over 65535 bytes it stops at
		// 65534. Example: in a 100000-byte file the first '(' must come before offset 65534.
		int prefixLimit = data.length - 2, prefixPos = 0;
		if (data.length > 65535)
			prefixLimit = 65534;
		// Allow a prefix of any length before the first branch
		while (prefixPos < prefixLimit) {
			if (data[prefixPos] == '(')
				break;
			prefixPos++;
		}

		byte[] data=this.data;
		// Bytes are signed, so bytes at or above 0x80 count as skippable here as well as spaces
		// and control characters.
		while (++prefixPos < data.length) {
			if (data[prefixPos] <= 32)
				continue;
			break;
		}
		// Every value this flag ends up as false also shows a message before the exception.
		boolean headerFound = true;// Set to false if one check below isn't passed
		if (prefixPos < prefixLimit && data[prefixPos] == ';') {
			// In large files the root node has to end within the searched range
			if (data.length > 16384) {
				while (++prefixPos < prefixLimit)
				{
					if (data[prefixPos] != ';')
						continue;
					break;
				}
				if (prefixPos >= prefixLimit) {
					MainActivity.showResourceMessage(R.string.RootNodeExceedsExpectedSize);
					headerFound = false;
				}
			}
		}
		else {
			MainActivity.showResourceMessage(R.string.NoRootNodeFound);
			headerFound = false;
		}
		if (headerFound==false)
			throw new IOException("Unrecognized file type");
		// Resource errors during tree building are turned into IOException, so callers handle one
		// failure type.
		try {
			collection.parseNodes(-1);
		} catch (StackOverflowError e) {
			throw new IOException("File too large (stack overflow)");
		} catch (OutOfMemoryError e) {
			throw new IOException("File too large (out of memory)");
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new IOException("Too many nested variations");
		}

		// This is false when the collection has no tree, or when its first root has at least 3
		// errors and at most 3 accepted properties. Without a board the root is not checked.
		if (selectChild(0)==false) {
			throw new IOException("Too many errors in root");
		}
		// If there is one root child only then it becomes the tree root
		if (collection.children.size() == 1) {
			collection.children.get(0).parent = null;
		}
	}

	/**
	 * Parse the root properties of the given node and apply them to the board
	 *
	 * @param current Node to be used as the tree root
	 * @return Whether the root was accepted
	 */
	public boolean applyRootProperties(GameNode current) {
		PropertyList props = current.properties;
		int cErrors = 0, cOK = 0;

		if (props.hasProperty(PropertyType.CA)) {
			String charset=props.getCleanText(PropertyType.CA);
			boolean supported;
			try {
				supported = Charset.isSupported(charset);
			} catch (IllegalCharsetNameException e) {
				supported = false;
			}
			if(supported==false) {
				if (reportErrors)
					MainActivity.appendResourceMessage(R.string.UnsupportedCharsetProperty, " (CA"
							+ "[" + charset + "])\n");
				++cErrors;
			} else {
				Charset cs = Charset.forName(charset);
				if (cs.name().equals(charsetName) == false) {
					charsetName = cs.name();
					if (current.dataOffset < 0) {
						// Reparse the node's properties with the new charset
						current.dataOffset = -current.dataOffset;
						current.properties.clear();
						current.loadProperties();
					}
				}
				++cOK;
			}
		}
		if (props.hasProperty(PropertyType.FF)) {
			int format = props.getInt(PropertyType.FF);
			if ((format > 4) || (format < 1)) {
				if (reportErrors)
					MainActivity.showResourceMessage(R.string.UnknownFileFormat);
				++cErrors;
			}
			else {
				++cOK;
				if (format < 4 && reportErrors) {
					MainActivity.showResourceMessage(R.string.OldFileFormat);
				}
			}
		} else if (reportErrors) {
			MainActivity.showResourceMessage(R.string.MissingFF);
		}
		if (props.hasProperty(PropertyType.GM)) {
			int gameid = props.getInt(PropertyType.GM);
			if (gameid != 1) {
				if (reportErrors)
					MainActivity.showResourceMessage(R.string.UnsupportedGame);
				++cErrors;
			}
			else {
				++cOK;
			}
		} else if (reportErrors) {
			MainActivity.showResourceMessage(R.string.MissingGM);
		}
		int nWidth = -1, nHeight = -1;
		if (props.hasProperty(PropertyType.SZ)) {
			String sz = props.getValues(PropertyType.SZ).get(0);
			try {
				nWidth = Integer.parseInt(SgfDocument.compositePart(sz, 0));
				// Sizes are clamped to 1..52 because 52 letters, a-z then A-Z, are available per
				// coordinate. Example: "19:13" gives width 19 and height 13, and "60" gives 52 by
				// 52 with one error.
				if (nWidth > 52) {
					nWidth = 52;
					++cErrors;
				} else if (nWidth < 1) {
					nWidth = 1;
					++cErrors;
				}
				String csPart = SgfDocument.compositePart(sz, 1);
				if (csPart.length() > 0) {
					nHeight = Integer.parseInt(csPart);
					if (nHeight > 52) {
						nHeight = 52;
						++cErrors;
					} else if (nHeight < 1) {
						nHeight = 1;
						++cErrors;
					}
				}
				else
					nHeight = nWidth;
				++cOK;
			} catch (NumberFormatException ee) {
				if (reportErrors)
					MainActivity.appendResourceMessage(R.string.FailedToParseSZ,
							": " + ee.getMessage() + "\n");
				// If the width parsed but the height did not, the board is square. If the width
				// failed, it stays -1 and the default of 19 below applies.
				nHeight = nWidth;
			}
		}
		if (nWidth == -1) {
			nWidth = nHeight = 19;
			if (reportErrors)
				MainActivity.showResourceMessage(R.string.MissingSzAssuming19);
		}

		if (props.hasProperty(PropertyType.ST)) {
			style = props.getNumberValue(PropertyType.ST);
			++cOK;
		}

		if (board != null) {
			board.setBoardSize(nWidth, nHeight);
			board.current.node = current;
			if ((current.properties.flags & 0x200) != 0)
				current.applyToBoard(board);
			if ((current.properties.flags & 0x10) != 0) {
				NumberValue now = current.properties
						.getNumberValue(PropertyType.MN);
				if (now != null)
					board.current.depth = now.value;
			}
			int intersections=board.height*board.width;
			// Handicap must stay below a quarter of the intersections
			if (props.hasProperty(PropertyType.HA)) {
				int handicap = props.getInt(PropertyType.HA);
				// A handicap is rejected unless 4 times it is below the number of intersections.
				// Example: on 19x19, with 361 points, 90 is accepted and 91 is rejected.
				if(handicap<0||handicap*4>=intersections) {
					if(reportErrors)
						MainActivity.showResourceMessage(R.string.RidiculousHandicapValue);
					++cErrors;
				}
				else {
					board.handicap=handicap;
				}
			}
			if (props.hasProperty(PropertyType.KM)) {
				// KM counts as accepted before its value is checked.
				++cOK;
				float km = props.getReal(PropertyType.KM);
				// getReal returns NaN when the value is missing or unreadable, so NaN is rejected
				// here along with magnitudes larger than the board.
				if (Math.abs(km) > intersections || Float.isNaN(km)) {
					if(reportErrors)
						MainActivity.showResourceMessage(R.string.FailedToParseKM);
					++cErrors;
				}
				else {
					board.komi = km;
				}
			}
			board.tc = TimeControl.fromNode(current);
			board.current.resetTimes();
			board.rules=Ruleset.fromNode(current);
			// Only a file without any RU falls back to the default rules. An unreadable RU keeps
			// UNKNOWN.
			if(board.rules==Ruleset.UNKNOWN
					&& current.hasProperty(PropertyType.RU)==false)
				board.rules=MainActivity.instance.settings.ruleSet;
			board.updateTitle();
			if((current.properties.flags&0x100)!=0) {
				// Also play the move of the root node
				Move move=current.getMove();
				if(move.isPlaced()) {
					board.setStone(move.column,move.row,move.color, false);
					board.current.move=move;
					board.current.setToPlay(Stone.values()[move.color^0x1]);
				}
			}
		}
		// Reporting is switched off here, so later lazy parses of other nodes show no messages.
		// parseTree switches it on again.
		reportErrors = false;
		// A root is refused only when it has at least 3 errors and no more than 3 accepted
		// properties.
		if (cErrors >= 3 && cOK <= 3)
			return false;
		return true;
	}

	/**
	 * Returns the SGF representation of a point
	 *
	 * @param column Column of the point on the board
	 * @param row Row of the point on the board
	 * @param flip Whether the row is flipped when the board is shown flipped
	 * @return The SGF coordinates, "resign", "forfeit" or an empty string
	 */
	public final String toSgfPoint(int column, int row, boolean flip) {
		// The row is mirrored only for a shown board that is flipped and when the caller asks.
		// Example: height 19 and row 3 give row 15.
		if (board != null && flipped && flip)
			row = (board.height - 1) - row;
		String result="";
		if (column >= 0 && row >= 0) {
			StringBuilder p=new StringBuilder(result);
			// This is the inverse of coordIndex. Example: column 27 and row 3 give "Bd".
			p.append((char) (column > 25 ? (column + 'A' - 26) : (column + 'a')));
			p.append((char) (row > 25 ? (row + 'A' - 26) : (row + 'a')));
			result=p.toString();
		}
		else if (column == -2)
			result = "resign";
		else if (column == -4)
			result = "forfeit";
		// Other negative values give the empty string, which is how a pass is written.
		return result;
	}

	public SgfDocument(Game game) {
		data = null;
		initialize(game);
	}

	public SgfDocument(Game game, byte[] data) throws IOException {
		this.data = data;
		initialize(game);
		parseTree();
	}

	public SgfDocument(CharSequence text) throws IOException {
		data = text.toString().getBytes();
		initialize(null);
		// This must follow initialize, which resets the charset to ISO-8859-1.
		charsetName = "UTF-8";
		parseTree();
	}

	/*
	 * Find the ] that closes the current value by accounting for escapes
	 */
	public static int findBracketEnd(byte[] buffer, int offset) {
		// The offset starts on the '['. A backslash skips the next byte. An unterminated value
		// returns the last index. Example: in [a\]b] starting at 0, the result is 5.
		do {
			++offset;
			if (offset >= buffer.length)
				return buffer.length - 1;
			if (buffer[offset] == ']')
				return offset;
			if (buffer[offset] == '\\')
				offset++;
		} while (true);
	}

	/*
	 * Return a specific part (starting from 0) from a property string with
	 * colon-separated SGF-formatted values
	 */
	public static String compositePart(String text, int part) {
		int pos = 0;// Current position on the part level
		StringBuilder comp = new StringBuilder();
		for (int offset = 0; offset < text.length(); offset++) {
			// Escapes are removed but the escaped character is kept. Only unescaped colons split
			// the parts. Example: "dd:Black\:x" gives "dd" for part 0 and "Black:x" for part 1. A
			// missing part gives "".
			if (text.charAt(offset) == '\\') {
				if (++offset >= text.length())
					return comp.toString();
			}
			else if (text.charAt(offset) == ':') {
				pos++;
				if (pos > part)
					return comp.toString();
				continue;
			}
			if (pos == part) {
				if (text.charAt(offset) > ' ')
					comp.append(text.charAt(offset));
				else
					comp.append(' ');
			}
		}
		return comp.toString();
	}

	public static byte[] nodeToBytes(SgfDocument document, GameNode node) {
		return document.toBytes(node);
	}

	/*
	 * Read a file and return the moves and added stones of the nodes on the path
	 * to the given variation as color, column and row bytes
	 */
	public static byte[] extractVariation(File file, int variationIndex) throws IOException {
		byte[] data=FileUtils.readBytes(file);
		// The path may hold at most 768 nodes and 256 open branches.
		int[] startPos=new int[768];// Start of each node on the path
		int[] parenPos=new int[256];// Number of path nodes at each opened branch
		int offset = 0;
		int depth = 0;// Current number of opened branches at the offset
		int openNodeCount = 0;// Number of nodes on the path at the offset
		int variation = 0;// Number of variations closed so far
		while (true) {
			// Index 0 is never examined, so the tree's opening '(' does not count as a branch.
			offset++;
			if (offset >= data.length)
				break;
			char c = (char) data[offset];
			if (c == '(') {
				parenPos[depth] = openNodeCount;
				depth++;
				continue;
			}
			// Variations are numbered by their closing ')'. Example: "(;B[aa](;W[bb])(;W[cc]))"
			// with index 1 gives the bytes B a a W c c. Index 2 gives null.
			if (c == ')') {
				if (variation == variationIndex)
					break;
				variation++;
				if (depth == 0)
					return null;
				depth--;
				openNodeCount = parenPos[depth];
				continue;
			}
			if (c == ';') {
				startPos[openNodeCount] = offset;
				openNodeCount++;
				continue;
			}
			if (c == '[')
				offset = findBracketEnd(data, offset);
		}
		if (variation == variationIndex && offset < data.length) {
			ByteArrayOutputStream outstream = new ByteArrayOutputStream(openNodeCount * 3);
			BufferedOutputStream buff = new BufferedOutputStream(outstream);
			byte[] name = {0, 0};// First two letters of the current property name
			for (int pos = 0; pos < openNodeCount; pos++) {
				int index = startPos[pos];
				byte nameLength = 0;
				byte color = 0;// Color of a B, W, AB or AW property, else 0
				while (true) {
					index++;
					if (index >= data.length)
						break;
					byte current = data[index];
					if (current <= 32)
						continue;
					if (current == '(') {
						index = findParenEnd(data, index);
						continue;
					}
					if (current == ')' || current == ';')
						break;
					if (current != '[') {
						// A letter sets the color only for the names B, W, AB and AW. Any other
						// name clears it.
						if (current >= 'A' && current <= 'Z' && nameLength < 2) {
							if (current != 'B' && current != 'W'
									|| nameLength != 0 && (name[0] != 'A' || nameLength != 1))
								color = 0;
							else
								color = current;
							name[nameLength] = current;
							nameLength++;
						}
						continue;
					}
					// The color survives from one value to the next, so every point of an AB or AW
					// list is emitted as three bytes: color letter, column letter and row letter.
					// Rows are taken unflipped.
					if (color != 0) {
						if (++index >= data.length)
							return null;// No value found
						byte col = data[index];
						// An empty value, such as a pass, ends the scan of this node.
						if (col == ']')
							break;
						if (++index >= data.length)
							return null;// No second coordinate found
						byte row = data[index];
						if (row == ']')
							break;
						buff.write(color);
						buff.write(col);
						buff.write(row);
						if (++index >= data.length)
							return null;// No closing bracket found
						// A value longer than two letters, such as a range, contributes only its
						// first point. The rest of its list is skipped.
						if (data[index] != ']')
							index = findNodeEnd(data, index);
					}
					else
						index = findNodeEnd(data, index);
					nameLength = 0;
				}
			}
			buff.close();
			return outstream.toByteArray();
		}
		return null;
	}

	/*
	 * Find the ) that closes the current branch
	 */
	public static int findParenEnd(byte[] buffer, int offset) {
		int indent=0;
		while(true) {
			++offset;
			if(offset>=buffer.length)
				return buffer.length-1;
			// Brackets are skipped so that parentheses inside text do not change the depth. An
			// unterminated branch returns the last index.
			if(buffer[offset]==')') {
				if(indent==0) {
					return offset;
				}
				--indent;
			}
			else if(buffer[offset]=='(') {
				++indent;
			}
			else if(buffer[offset]=='[') {
				offset=findBracketEnd(buffer,offset);
			}
		}
	}

	/*
	 * Find the last ] of the current value list, stopping at ; [ ( or )
	 */
	public static int findNodeEnd(byte[] buffer, int offset) {
		// Stray ']' bytes after the value, before the next ; [ ( or ), extend the end. Example:
		// for C[hi]] the value becomes "hi]". A following '[' stops the search, so each value is
		// still read on its own.
		int lastNodeEndOffset = findBracketEnd(buffer, offset);
		int pos = lastNodeEndOffset;
		do {
			pos++;
			if (pos >= buffer.length || buffer[pos] == ';' || buffer[pos] == '['
					|| buffer[pos] == '(' || buffer[pos] == ')')
				return lastNodeEndOffset;
			if (buffer[pos] == ']')
				lastNodeEndOffset = pos;
		} while (true);
	}

	/**
	 * Get the last leaf of the collection
	 *
	 * @return Last leaf node
	 */
	public GameNode getLastNode() {
		return collection.getLastChildLeaf();
	}

	/*
	 * Remove all whitespace and control characters
	 */
	public final String stripWhitespace(String line) {
		StringBuilder cropped = new StringBuilder();
		boolean changed = false;
		if (line != null)
			for (int offset = 0; offset < line.length(); offset++) {
				if (line.charAt(offset) <= ' ')
					changed = true;
				else
					cropped.append(line.charAt(offset));
			}
		// The same instance is returned when nothing was removed.
		if (!changed)
			return line;
		return cropped.toString();
	}

	/*
	 * Convert a set of bytes using the given charset
	 */
	public final String decodeBytes(byte[] data, int start, int length, String charset) {
		String text;
		try {
			text = new String(data, start, length, charset);
		} catch (UnsupportedEncodingException e) {
			// An unsupported charset name falls back to the platform default.
			text = new String(data, start, length);
		}
		return text;
	}

	/*
	 * Initialize appropriately when one of the constructors is called
	 */
	public final void initialize(Game game) {
		this.board = game;
		nodeCount = 0;
		collection = new GameNode();
		current = null;
		style = null;
		// ISO-8859-1 stays in use for text until a CA property names another charset.
		charsetName = "ISO-8859-1";
		leafNodes = new ArrayList<>();
		file = null;
		// When the orientation is not kept, rows are mirrored between file and display. Every
		// point conversion checks this flag.
		flipped = !MainActivity.instance.settings.sgfAxis;
	}

	/*
	 * Write all game trees of the collection in SGF format and close the stream
	 */
	public final void writeCollection(BufferedOutputStream outstream) throws IOException {
		GameNode current = collection;
		int nChildren = current.children.size();
		for (int index = 0; index < nChildren; index++) {
			current = collection.children.get(index);
			// A tree without CA gets the charset its loaded data is in when that data has bytes
			// above ASCII, else UTF-8, which also switches the document's charset before its text
			// is encoded.
			fillRequiredProperties(current);
			outstream.write('(');
			current.writeNode(outstream);
			outstream.write(')');
		}
		// The stream is closed here, so callers must not write to it afterwards.
		outstream.close();
	}

	/*
	 * Copy the properties of an unparsed node from the source data, leaving out
	 * whitespace and nested branches
	 */
	public final void writeBranch(BufferedOutputStream outstream, byte[] source, int offset)
			throws IOException {
		// The offset starts on the node's ';'. Names and bracketed values are copied verbatim.
		// Whitespace, bytes at or above 0x80 outside values, and nested branches are left out.
		while (++offset < source.length) {
			switch (source[offset]) {
			case '(':
				offset = findParenEnd(source, offset);
				break;
			case ')':
			case ';':
				return;
			case '[':
				int bracketEndIndex = findBracketEnd(source,offset);
				outstream.write(source, offset, bracketEndIndex + 1 - offset);
				offset = bracketEndIndex;
				break;
			default:
				if (source[offset] <= ' ')
					continue;
				outstream.write(source[offset]);
				break;
			}
		}
	}

	/**
	 * Save the collection of games held by the document to the given file
	 *
	 * @param input Destination file
	 * @throws IOException File cannot be written
	 */
	public void saveToFile(File input) throws IOException {
		FileOutputStream outstream = new FileOutputStream(input);
		BufferedOutputStream output = new BufferedOutputStream(outstream);
		try {
			writeCollection(output);
		} finally {
			outstream.close();
		}
	}

	/*
	 * Set the charset and store it in the root node
	 */
	public void setCharset(Charset charset) {
		charsetName = charset.name();
		GameNode root = getOrCreateRoot();
		root.properties.setValue(PropertyType.CA, charsetName);
	}

	/**
	 * Selects a child of the collection node as the current game tree and
	 * applies its root properties
	 *
	 * @param expectedIndex Index of the collection child
	 * @return Whether the root was accepted
	 */
	public boolean selectChild(int expectedIndex) {
		if(expectedIndex<collection.children.size()) {
			if(board!=null) {
				board.reset();
				return applyRootProperties(collection.getChild(expectedIndex));
			}
			return true;
		}
		return false;
	}

	/**
	 * Decode the color of a stone from the first character
	 *
	 * @param text Text starting with B or W
	 * @return matching stone or EMPTY if not found
	 */
	public final Stone parseColor(String text) {
		Stone color = Stone.EMPTY;
		if(text!=null) {
			if(text.charAt(0)=='B'||text.charAt(0)=='b')
				color=Stone.BLACK;
			else if(text.charAt(0)=='W'||text.charAt(0)=='w')
				color=Stone.WHITE;
		}
		return color;
	}

	/*
	 * Ensure GM, AP, FF and CA properties exist
	 */
	public final void fillRequiredProperties(GameNode dest) {
		dest.properties.setValue(PropertyType.GM, "1");
		dest.properties.setValue(PropertyType.AP, MainActivity.appTitle);
		if (!dest.hasProperty(PropertyType.FF))
			dest.properties.setValue(PropertyType.FF, "4");
		if (!dest.hasProperty(PropertyType.CA)) {
			// Unread nodes are copied as the bytes they were read in, so loaded data with bytes
			// above ASCII keeps its charset; ASCII reads the same in UTF-8. A document already in
			// UTF-8 needs no scan, so a collection's later trees skip it after the first switch.
			boolean ascii = true;
			if (data != null && !charsetName.equals("UTF-8"))
				for (byte b : data)
					if (b < 0) {
						ascii = false;
						break;
					}
			dest.properties.setValue(PropertyType.CA,
					ascii ? (charsetName = "UTF-8") : charsetName);
		}
	}

	/*
	 * Get the first root node, creating one if there is none
	 */
	public GameNode getOrCreateRoot() {
		GameNode root;
		if (collection.children.size() > 0) {
			root = collection.getChild(0);
		}
		else {
			root=new GameNode();
			fillRequiredProperties(root);
			collection.children.add(root);
		}
		return root;
	}

	/*
	 * Write the given node and its subtree as a game tree to a byte buffer
	 */
	public final byte[] toBytes(GameNode subNode) {
		ByteArrayOutputStream outstream = new ByteArrayOutputStream();
		BufferedOutputStream output = new BufferedOutputStream(outstream);
		try {
			output.write('(');
			subNode.writeNode(output);
			output.write(')');
			output.close();
		} catch (IOException e2) {
			MainActivity.logDebug(e2.getMessage()+"\n");
		}
		return outstream.toByteArray();
	}

	public final SgfDocument getDocument() {
		return this;
	}

	/*
	 * Game type from the GM property of the first root
	 */
	public int getGameType() {
		return getOrCreateRoot().properties.getInt(PropertyType.GM);
	}

	/*
	 * Variation display style from the ST property
	 */
	public int getBoardStyle() {
		if(style==null)
			return -1;
		// Only the two low bits of ST are used. Example: ST[5] gives 1.
		return style.value&0x3;
	}

	/*
	 * Converts this document to SGF text
	 */
	public String toSgfText() {
		ByteArrayOutputStream outstream = new ByteArrayOutputStream();
		BufferedOutputStream output = new BufferedOutputStream(outstream);
		try {
			writeCollection(output);
			output.close();
		} catch (IOException e) {
			MainActivity.logDebug(e.getMessage()+"\n");
		}
		byte[] bytes = outstream.toByteArray();
		try {
			// writeCollection may have just switched charsetName to UTF-8, which matches the bytes
			// it wrote.
			return new String(bytes, charsetName);
		} catch (UnsupportedEncodingException e) {
			return new String(bytes);
		}
	}

	public class GameNode {
		public ArrayList<GameNode> children;// The current node's children
		public PropertyList properties;// List of all properties of this node
		public GameNode parent;// The current node's parent
		public int dataOffset;// Offset in the document's data, negative once parsed

		public void addProperties(String propText, boolean precedence,
				int filteredFlags) {
			// Texts shorter than 4 characters are ignored. Types with any bit of filteredFlags are
			// skipped. With precedence set, existing properties win.
			if (propText == null || propText.length() < 4)
				return;
			PropertyList list = new PropertyList(propText);
			for (Property prop : list) {
				if ((prop.type.flags & filteredFlags) != 0)// Excluded type
					continue;
				if (!precedence || !this.properties.hasProperty(prop.type)) {
					this.properties.setValues(prop.type, prop.values);
				}
			}
			if (list.hasProperty(PropertyType.ST))
				style = properties.getNumberValue(PropertyType.ST);
		}

		/*
		 * Add the current node (or a copy of it) as a child of this node
		 */
		public void attachToCurrent(boolean recurse) {
			GameNode original = current;
			if (original == null || original == this)
				return;
			// The node is attached directly only when it has no parent and a deep attach is asked
			// for. Otherwise a copy is attached, so one node never sits in two trees.
			if (original.parent != null || !recurse)
				original = current.copyTree(recurse);
			original.parent = this;
			children.add(original);
		}

		/**
		 * Makes this node the current node and set as pending
		 */
		public void makeCurrent() {
			current = this;
			MainActivity.instance.setClipboardSource(this);
		}

		/*
		 * Detach this node from the tree
		 */
		public void detach() {
			// A single tree's root has no parent, so membership in the collection is checked to
			// find where to remove it from.
			if(parent==null&&collection.children.contains(this))
				parent=collection;
			if(parent!=null) {
				int index = parent.children.indexOf(this);
				parent.children.remove(index);
				if(parent==collection) {
					// The collection always keeps at least one tree. After removal, the tree
					// before the removed one is selected, or the first tree.
					if(collection.children.size()==0) {
						// Prevent not having any game tree
						collection.children.add(new GameNode());
					}
					if(index>0)
						--index;
					selectChild(index);
					if(collection.children.size()==1)
						collection.children.get(0).parent=null;
				}
				parent=null;
			}
		}

		/**
		 * Makes the node selected in the main activity the current node, copying
		 * it into this document if it belongs to another one
		 *
		 * @return The current node
		 */
		public GameNode switchToSelected() {
			GameNode selected=MainActivity.instance.clipboardSource;
			// lastSwitched stops the same clipboard node from being imported again on repeated
			// calls.
			if (selected != null && selected != current && selected!=lastSwitched) {
				lastSwitched=selected;
				SgfDocument otherDocument = selected.outerDocument();
				if (SgfDocument.this != otherDocument) {
					GameNode copy=new GameNode();
					int from = -1;
					byte[] newData = toBytes(selected);
					byte[] oldData = data;
					if (oldData == null)
						data = newData;
					else {
						byte[] merged = new byte[oldData.length + newData.length];
						System.arraycopy(oldData, 0, merged, 0, oldData.length);
						System.arraycopy(newData, 0, merged, data.length, newData.length);
						from = data.length - 1;
						// The foreign node is serialized and appended after the existing bytes, so
						// the copy can be parsed lazily like any other node. Existing offsets stay
						// valid because the old bytes keep their positions. Example: 100 old bytes
						// plus 40 new bytes give 140, and parsing starts at index 100.
						data = merged;
					}
					copy.parseNodes(from);
					if (copy.children.size() > 0) {
						selected = copy.getChild(0);
						selected.parent = null;
					} else
						selected = null;
					if (selected != null
							&& (selected.properties.size() > 0 || selected.children.size() > 0))
						current = selected;
					else
						data = oldData;// Undo change for invalid nodes
				} else
					current = selected;
			}
			return current;
		}

		public Move getMove() {
			if(dataOffset>0)
				loadProperties();
			String coord = null;
			boolean many=false;
			int x=-1,y=-1;
			int player=-1;
			for(Property property:properties) {
				if(property.type==PropertyType.B) {
					player = Move.blackOrdinal;
				}
				else if(property.type==PropertyType.W) {
					player=Move.whiteOrdinal;
				}
				else {
					continue;
				}
				if(coord!=null) {
					many=true;
				}
				coord=property.values.get(0);
			}
			// With several moves, the last one read is used.
			if(many) {
				MainActivity.showResourceMessage(R.string.FoundMultipleMoves);
			}
			if(coord==null) {
				x=-3;
				y=-3;
			}
			else {
				// The third character is checked against 'A' so that "aa:bb" reads as a point,
				// since ':' is below 'A'. No B or W property gives -3. "res…" gives -2 and "for…"
				// gives -4. Unreadable text, including an empty pass value, gives column -1.
				if(coord.length()==2||(coord.length()>2&&coord.charAt(2)<'A')) {
					x=SgfDocument.coordIndex(coord.charAt(0));
					int row=SgfDocument.coordIndex(coord.charAt(1));
					if(board!=null) {
						if(x>=board.width) {
							x=-1;
						}
						// A row outside the board leaves y at -1.
						if(row<board.height) {
							if(flipped) {
								y = board.height - 1 - row;
							}
							else {
								y = row;
							}
						}
					}
					else {
						y=row;
					}
				}
				else if(coord.length()>2&&(coord.charAt(0)=='r'||coord.charAt(0)=='R')&&(coord.charAt(1)=='e'||coord.charAt(1)=='E')&&(coord.charAt(2)=='s'||coord.charAt(2)=='S')) {
					x=-2;
					y=-2;
				}
				else if(coord.length()>2&&(coord.charAt(0)=='f'||coord.charAt(0)=='F')&&(coord.charAt(1)=='o'||coord.charAt(1)=='O')&&(coord.charAt(2)=='r'||coord.charAt(2)=='R')) {
					x=-4;
					y=-4;
				}
				else {
					x=-1;
				}
			}
			return new Move(x,y,player);
		}

		/*
		 * Re-define and allocate this node as if it is new
		 */
		public final void reset() {
			dataOffset = 0;
			children = new ArrayList<>(1);
			properties = new PropertyList(2);
			// This counts every node created or reset, not the nodes still in the tree.
			++nodeCount;
			parent = null;
		}

		/*
		 * Parse the node's properties from the document data if not already done
		 */
		public final void loadProperties() {
			if (dataOffset > 0) {
				properties.parseAll(data, dataOffset);
				// The sign of dataOffset is the node's state. Positive means unparsed, read from
				// data at that offset. Negative means parsed, with the magnitude kept so the raw
				// text can be reread. Zero means the node was created in memory.
				dataOffset = -dataOffset;
			}
		}

		/*
		 * Return the node's properties as SGF text
		 */
		public String toText() {
			ByteArrayOutputStream result = new ByteArrayOutputStream(32);
			BufferedOutputStream buff = new BufferedOutputStream(result);
			try {
				if (dataOffset > 0)// Unparsed data
					writeBranch(buff, data, dataOffset);
				else
					PropertyList.writeAll(properties, buff);
				buff.close();
			} catch (IOException e) {
				return null;
			}
			return result.toString();
		}

		/*
		 * Find the nearest ancestor holding game info properties
		 */
		public final GameNode getPivotNode() {
			GameNode parent = this.parent;
			// The walk stops at the tree root. Unparsed nodes have empty flags and never stop it.
			if (parent == null || parent == collection
					|| (properties != null && (properties.flags & 0x800) != 0))
				return this;
			return parent.getPivotNode();
		}

		/*
		 * Place the setup stones and the player to play of this node on the board
		 */
		public void applyToBoard(Game game) {
			boolean placed = false;
			boolean noPlayer = true;
			for (Property prop : properties) {
				Stone color;
				switch (prop.type) {
				case AB:
					color = Stone.BLACK;
					break;
				case AE:
					color = Stone.EMPTY;
					break;
				case AW:
					color = Stone.WHITE;
					break;
				case PL:
					Stone toPlay = parseColor(prop.values.get(0));
					game.current.setToPlay(toPlay);
					noPlayer = false;
					continue;
				default:
					continue;
				}
				for (Point point : prop.getPoints()) {
					game.setStone(point.col, point.row, color.ordinal(), false);
				}
				placed = true;
			}
			if (placed && noPlayer) {
				// Without PL the first child's move decides who plays
				ArrayList<GameNode> kids = children;
				if (kids != null && kids.size() > 0) {
					GameNode child = children.get(0);
					// Only an unparsed first child is consulted. Its properties are read into a
					// temporary list, so the child stays unparsed.
					if (child != null && child.dataOffset > 0 && data != null) {
						PropertyList list = new PropertyList();
						list.parseAll(data, child.dataOffset);
						if (list.hasProperty(PropertyType.W) && !list.hasProperty(PropertyType.B))
							game.current.setToPlay(Stone.WHITE);
					}
				}
			}
		}

		/*
		 * Build the node tree from the document data after the given index,
		 * leaving the properties unparsed
		 */
		public void parseNodes(int index) {
			// This is an explicit stack of branch parents, so nesting is not limited by the call
			// stack. More than 1024 open '(' throws ArrayIndexOutOfBoundsException, which
			// parseTree reports as too many nested variations.
			GameNode[] listNodes=new GameNode[1024];
			int listIndex=0;
			GameNode node = this;
			while (true) {
				index++;
				if (index >= data.length)
					return;
				char op = (char)data[index];
				switch (op) {
				case '(':
					listNodes[listIndex++]=node;
					break;
				case ')':
					// Every ')' appends the node reached at that point. When several branches
					// close in a row, the later ones append the node the branch hung from.
					leafNodes.add(node);
					// A ')' with an empty stack closes the tree the parse started in. Any bytes
					// after it are not read.
					if(listIndex==0) {
						return;
					}
					node = listNodes[--listIndex];
					break;
				case ';':
					GameNode child = new GameNode(index, node);
					node.children.add(child);
					node = child;
					break;
				case '[':
					// Skipping whole values keeps '(' ')' and ';' inside text from being taken as
					// structure.
					index = findBracketEnd(data, index);// Skip value
				}
			}
		}

		/*
		 * Return the child holding the given move, adding one if there is none
		 */
		public GameNode findOrAddChild(Move move) {
			byte color = move.color;
			PropertyType type;
			if (color == Move.blackOrdinal)
				type = PropertyType.B;
			else {
				// Only black or white moves can be added. Other colors return null.
				if (color != Move.whiteOrdinal)
					return null;
				type = PropertyType.W;
			}
			int row = -1;
			byte col;
			if (move != null) {
				col = move.column;
				byte moveRow = move.row;
				// The display row is mirrored back to the file row before formatting, so stored
				// points are unflipped.
				row = board != null && flipped ? board.height - 1 - moveRow : moveRow;
			}
			else
				col = -1;
			String value = toSgfPoint(col, row, false);
			for (GameNode kid : children) {
				if (kid.dataOffset > 0)
					kid.loadProperties();
				if (move.sameAs(kid.getMove()))
					return kid;
			}
			GameNode kid = new GameNode(this);
			kid.properties.setValue(type, value);
			children.add(kid);
			return kid;
		}

		public void mergeFromCurrent(boolean recurse) {
			if (current == null || current == this)
				return;
			GameNode parent = this;
			GameNode promoted = current.copyTree(recurse);
			for (Property prop : promoted.properties)
				properties.setValues(prop.type, prop.values);
			if (recurse) {
				for (GameNode child : promoted.children) {
					child.parent = parent;
					children.add(child);
				}
			}
		}

		public void writeNode(BufferedOutputStream output) throws IOException {
			BufferedOutputStream writer = output;
			writer.write(';');
			if (dataOffset > 0)// Unparsed data
				writeBranch(writer, data, dataOffset);
			else
				PropertyList.writeAll(properties, writer);
			int nKids = children.size();
			for (int index = 0; index < nKids; index++)
			{
				// Parentheses are written only when there is more than one child. A single child
				// continues the same sequence.
				if (nKids > 1)
					writer.write('(');
				children.get(index).writeNode(output);
				if (nKids > 1)
					writer.write(')');
			}
		}

		/**
		 * Creates an initialized node
		 */
		public GameNode() {
			reset();
		}

		public GameNode(int offset, GameNode parent) {
			reset();
			this.parent = parent;
			dataOffset = offset;
		}

		public GameNode(GameNode parent) {
			reset();
			this.parent = parent;
		}

		/*
		 * Return the child at the given index with parsed properties, adding a new
		 * child if there is none at that index
		 */
		public GameNode getChild(int index) {
			GameNode child;
			if (children.size() > index) {
				child = children.get(index);
				if (child.dataOffset > 0)
					child.loadProperties();
			}
			else {
				child = new GameNode(this);
				children.add(child);
			}
			return child;
		}

		public void replaceProperties(String text) {
			properties = new PropertyList(text);
		}

		/**
		 * Returns whether the node was changed from how it was loaded from the data
		 */
		public boolean isModified() {
			if (dataOffset > 0)
				return false;
			if (dataOffset < 0) {
				// Flipping the sign makes toText rewrite the raw bytes through writeBranch instead
				// of the parsed list. Comparing both texts shows whether the properties changed
				// since loading. The second flip restores the parsed state.
				String loaded = this.toText();
				dataOffset = -dataOffset;
				String tracked = this.toText();
				dataOffset = -dataOffset;
				if (loaded != null && !loaded.equals(tracked))
					return true;
			}
			else if (parent != null)// Node was not loaded from the data
			{
				// A zero offset with a parent means the node was created in memory. The parentless
				// collection node falls through to check its children.
				return true;
			}
			for (GameNode kid : children) {
				if (kid.isModified())
					return true;
			}
			return false;
		}

		public boolean hasProperty(PropertyType type) {
			return properties.hasProperty(type);
		}

		/*
		 * Merge sibling nodes holding the same move
		 */
		public final void normalizeTree() {
			int kids;
			GameNode node = this;
			do {
				kids = node.children.size();
				if (kids > 1) {
					// A later sibling with the same move takes over the earlier duplicate's
					// children, which go before its own. The emptied duplicate, with both lists
					// null, is removed when the loop reaches its lower index.
					for (int index = kids; --index >= 0;) {
						GameNode child = node.children.get(index);
						if (child.properties == null) {
							if (child.children == null) {
								node.children.remove(index);
								--kids;
							}
							continue;
						}
						Move move = child.getMove();
						for (int pos = index; --pos >= 0;) {
							GameNode kid = node.children.get(pos);
							if (kid.properties != null && move.sameAs(kid.getMove())) {
								// Move all children of the duplicate here
								for (GameNode grandKid : kid.children) {
									grandKid.parent = child;
								}
								kid.children.addAll(child.children);
								child.children = kid.children;
								kid.children = null;
								kid.properties = null;
								// A zero offset makes the merged node write its parsed properties
								// rather than the raw bytes.
								child.dataOffset = 0;
							}
						}
					}
				}
				if (kids <= 0)
					break;
				// Index 0 is skipped because the outer loop continues down the first child instead
				// of recursing.
				for (int offset = kids; --offset > 0;) {
					GameNode child = node.children.get(offset);
					child.normalizeTree();
				}
				node = node.children.get(0);
			} while (node != null);
		}

		public boolean hasChildMatching(Move move) {
			if (children != null)
				for (GameNode kid : children) {
					if (kid.dataOffset > 0)
						kid.loadProperties();
					if (move.sameAs(kid.getMove()))
						return true;
				}
			return false;
		}

		/*
		 * Find node with game info properties up to the given depth
		 */
		public final GameNode findNodeAtDepth(int depth) {
			if (properties != null && (properties.flags & 0x800) != 0)
				return this;
			if (dataOffset <= 0 && (children != null && children.size() > 0)) {
				if (depth > 0) {
					GameNode firstKid = children.get(0);
					// The budget shrinks only along single-child chains. At a branch only the
					// first child itself is checked. Example: getDisplayNode looks at most 511
					// nodes down a single line.
					int offset = children.size() == 1 ? depth - 1 : 0;
					return firstKid.findNodeAtDepth(offset);
				}
			}
			return null;
		}

		/*
		 * Create and return a copy of this node, optionally with its subtree
		 */
		public GameNode copyTree(boolean recurse) {
			GameNode newRoot = new GameNode();
			// The copy keeps the offset and its sign, so an unparsed copy still reads its
			// properties from this document's data.
			newRoot.dataOffset = dataOffset;
			for (Property prop : properties)
				newRoot.properties.add(prop.copy());
			if (recurse)
				for (GameNode child : children)// Recurse depth first
				{
					GameNode kid = child.copyTree(true);
					kid.parent = newRoot;
					newRoot.children.add(kid);
				}
			return newRoot;
		}

		/*
		 * Determine and return the distance of a node to the root
		 */
		public int getDepth() {
			int depth = 0;
			GameNode node = this;
			// With several trees, the collection counts as one level.
			while ((node = node.parent) != null)
				++depth;
			return depth;
		}

		/*
		 * Return the number of children of the parent, including this node
		 */
		public int getSiblingCount() {
			if (parent != null && parent.children != null)
				return parent.children.size();
			return 0;
		}

		/*
		 * Follow the last children down to a leaf
		 */
		public GameNode getLastChildLeaf() {
			GameNode current=this, sub = current;
			while (sub != null && sub.children!=null && sub.children.size() > 0) {
				sub = current.children.get(current.children.size()-1);
				if (sub != null) {
					current = sub;
				}
				else
					return current;
			}
			return current;
		}

		/*
		 * Returns a list of label positions and texts to be shown on the board for
		 * the variations view style
		 */
		public ArrayList<Label> getVariationLabels() {
			int vStyle = getBoardStyle();
			ArrayList<GameNode> vars = null;
			// Styles 0 and 1 show the children or the siblings. Every other value, including -1
			// for no ST, gives no labels.
			switch (vStyle) {
			case 0:
				vars = children;
				break;
			case 1:
				if (parent != null)
					vars = parent.children;
				break;
			}
			ArrayList<Label> labels=null;
			if (vars != null && vars.size() > 1) {
				// The name starts one before 'a' and is raised for every variation, even one
				// without a placed move. Letters therefore follow position, so the third variation
				// is always 'c'.
				char name = '`';
				labels = new ArrayList<>();
				for (GameNode var : vars)
				{
					if(var.dataOffset>0)
						var.loadProperties();
					++name;
					Move move = var.getMove();
					if(move.isPlaced())
						labels.add(new Label(move.column, move.row,
							String.valueOf(name)));
				}
			}
			return labels;
		}

		public GameNode getDisplayNode() {
			GameNode result=getPivotNode();
			if(result.properties==null||(result.properties.flags & 0x800) == 0) {
				GameNode viewNode=findNodeAtDepth(511);
				if(viewNode!=null)
					result=viewNode;
			}
			return result;
		}

		/*
		 * Return the moves of all children
		 */
		public ArrayList<Move> getChildMoves() {
			ArrayList<Move> moves = new ArrayList<>();
			if (children != null && children.size() > 0)
				for (GameNode child : children) {
					if (child.dataOffset > 0)
						child.loadProperties();
					Move move = child.getMove();
					moves.add(move);
				}
			return moves;
		}

		/*
		 * Return the index of this node among its siblings or -1
		 */
		public int getIndexInParent() {
			int siblingCount = getSiblingCount();
			for (int index = 0; index < siblingCount; index++) {
				if (parent.children.get(index) == this)
					return index;
			}
			return -1;
		}

		/*
		 * Discard all siblings of this node and of its ancestors
		 */
		public void pruneSiblings() {
			if(parent==null)
				return;
			moveToFront();
			GameNode newParent = parent;
			int originalIndex = newParent.children.size();
			// All siblings are removed after this node has been moved to the front. Repeating the
			// step up the ancestors leaves one line from the top.
			for(int num=originalIndex;num>1;--num)
				newParent.children.remove(num-1);
			newParent.pruneSiblings();
		}

		/*
		 * Move this node to the first position among its siblings
		 */
		public void moveToFront() {
			if (parent == null)
				return;
			int cursor = parent.children.indexOf(this);
			// The earlier siblings shift one place to the right. Example: [a, b, c] with c becomes
			// [c, a, b].
			for (int moveCount = cursor; moveCount-- > 0;)
				parent.children.set(moveCount+1, parent.children.get(moveCount));
			parent.children.set(0, this);
		}

		/*
		 * Move this node and all its ancestors to the first position among their
		 * siblings
		 */
		public void moveAncestorsToFront() {
			if(parent!=null) {
				moveToFront();
				parent.moveAncestorsToFront();
			}
		}

		public SgfDocument outerDocument() {
			return SgfDocument.this;
		}
	}

	/**
	 * List of properties that tracks the flags of the contained property types
	 */
	public class PropertyList extends ArrayList<Property> {

		public int flags=0;// Flags of all property types in this list

		/*
		 * Sets a value for a property even if the property didn't exist
		 */
		public void setValue(PropertyType type, String newValue) {
			for (Property p : this) {
				if (p.type == type) {
					// Types with bits 0xc000000 collect values. Other types keep one value, which
					// is replaced.
					if ((type.flags & 0xc000000) == 0) {
						if (p.values != null)
							p.values.clear();
					}
					p.addValue(newValue);
					return;
				}
			}
			this.add(new Property(type, newValue));
		}

		@Override
		public void add(int index, Property property) {
			if (property != null)
				flags |= property.type.flags;
			super.add(index, property);
		}

		/*
		 * Append text to the last value of a text property
		 */
		public void appendValue(PropertyType type, String newValue) {
			// Types with bit 0x200000 keep line feeds and are joined with "\n". Types with bit
			// 0x100000 are joined with a space. Other types are left unchanged.
			if ((type.flags & 0x200000) != 0)
				newValue = escapeAndTrim(newValue);
			else if ((type.flags & 0x100000) != 0)
				newValue = escapeValue(newValue);
			else
				return;// Not a text type

			if (newValue.length() <= 0)
				return;
			Property p = findProperty(type);
			if (p == null || (type.flags & 0xc000000) != 0 || p.values.size() <= 0) {
				setValue(type, newValue);
				return;
			}
			int last = p.values.size() - 1;
			String append = p.values.get(last);
			append = new StringBuilder(append)
					.append(
							(append.length() <= 0 || (type.flags & 0x200000) == 0 ? " "
									: "\n")).toString();
			append += newValue;
			p.values.set(last, append);
		}

		public ArrayList<PointRange> getPointPairs(PropertyType type) {
			Property property = findProperty(type);
			ArrayList<PointRange> result=null;
			if(property!=null) {
				result=new ArrayList<PointRange>();
				for(String value:property.values) {
					result.add(new PointRange(value));
				}
			}
			return result;
		}

		public void setEscapedValue(PropertyType type, String text) {
			text = escapeAndTrim(text);
			// An empty text removes the property unless its type has a bit of 0xc001000.
			if (text.length() == 0
					&& (type.flags & 0xc001000) == 0)
				this.removeProperty(type);
			else {
				Property p = findProperty(type);
				if (p == null)
					setValue(type, text);
				else {
					p.values.clear();
					p.values.add(text);
				}
			}
		}

		/*
		 * Returns the property of the given type or null if it is not in this list
		 */
		public Property findProperty(PropertyType key) {
			// The list's flags hold the OR of the flags of every type it contains. If any bit of
			// the key's flags is missing, that type cannot be present, so the scan is skipped. A
			// match on flags alone proves nothing, because many types share the same bits, so the
			// loop still decides. This relies on add, add(int, Property), remove(int) and clear
			// keeping the flags up to date.
			if ((flags & key.flags) != key.flags)
				return null;
			for (Property p : this) {
				if (p.type == key)
					return p;
			}
			return null;
		}

		/*
		 * Return a number property's value as float
		 */
		public float getReal(PropertyType type) {
			Property p = findProperty(type);
			if (p != null && p.values != null && p.values.size() > 0) {
				try {
					return Float.parseFloat(p.values.get(0));
				} catch (NumberFormatException e) {
					MainActivity.logDebug(e.getMessage()+"\n");
				}
			}
			return Float.NaN;
		}

		/*
		 * Return text property's unescaped and concatenated text
		 */
		public String getText(PropertyType type) {
			Property property = findProperty(type);
			if(property==null||property.values==null||property.values.size()==0)
				return null;
			StringBuilder builder=new StringBuilder();
			for(String value:property.values) {
				StringBuilder rowBuff=new StringBuilder();
				for(int index=0;index<value.length();++index) {
					if(value.charAt(index)=='\\') {
						if(++index>=value.length())
							break;
						// Escaped line breaks are dropped, and a CR LF or LF CR pair counts as one
						// break. Example: "a\<CR><LF>b" gives "ab", while "a<CR><LF>b" gives
						// "a\nb".
						if(value.charAt(index)=='\n'||value.charAt(index)=='\r') {
							// Escaped line feeds are omitted
							if(index+1<value.length()&&(
									value.charAt(index+1)=='\n'||value.charAt(index+1)=='\r')&&
									value.charAt(index+1)!=value.charAt(index))
								++index;
							continue;
						}
					}
					if(value.charAt(index)=='\n'||value.charAt(index)=='\r') {
						// Line feed pairs are converted to a single line feed
						if(index+1<value.length()&&(
								value.charAt(index+1)=='\n'||value.charAt(index+1)=='\r')&&
								value.charAt(index+1)!=value.charAt(index))
							++index;
						rowBuff.append('\n');
					}
					else if(value.charAt(index)>' ')
						rowBuff.append(value.charAt(index));
					else
						rowBuff.append(' ');
				}
				// Several values are joined without a separator.
				builder.append(rowBuff.toString());
			}
			return builder.toString();
		}

		/*
		 * Return a reference to the actual list of values of a property
		 */
		public ArrayList<String> getValues(PropertyType type) {
			// The returned list is live, so changes to it change the property.
			if ((flags & type.flags) != type.flags)
				return null;
			for (Property p : this) {
				if (p.type == type)
					return p.values;
			}
			return null;
		}

		/*
		 * Returns whether this list has a property of the given type
		 */
		public boolean hasProperty(PropertyType type) {
			if ((flags & type.flags) != type.flags)
				return false;
			for (Property p : this) {
				if (p.type == type)
					return true;
			}
			return false;
		}

		@Override
		public Property remove(int index) {
			Property removed = super.remove(index);
			// An OR cannot be undone for one type, since another remaining property may carry the
			// same bits, so the flags are rebuilt from all the remaining properties.
			flags = 0;
			for (Property p : this) {
				flags |= p.type.flags;
			}
			return removed;
		}

		/*
		 * Extracts the specified composite part of the first value
		 */
		public String getCompositePart(PropertyType type, int partNr) {
			Property p = findProperty(type);
			if (p == null || p.values == null || p.values.size() == 0)
				return null;
			String value = p.values.get(0);
			return cleanText(compositePart(value, partNr));
		}

		public void setValues(PropertyType type, ArrayList<String> list) {
			Property property=findProperty(type);
			if(property==null) {
				property=new Property(type);
				this.add(property);
			}
			else if((type.flags & 0xc000000)==0) {
				property.values.clear();
			}
			for(String value: list) {
				if(type == PropertyType.UNKNOWN || !property.containsValue(value)) {
					property.addValue(value);
				}
			}
		}

		/*
		 * Removes the given point from all properties of the given type
		 */
		public void removePoint(PropertyType type, int col, int row) {
			if (board != null) {
				if (col >= board.width)
					col = -1;
				if (row >= board.height)
					row = -1;
				else if (flipped)
					row = board.height - 1 - row;
			}
			String value = toSgfPoint(col, row, false);

			for (int index = this.size(); index-- > 0;) {
				if (this.get(index).type != type)
					continue;
				ArrayList<String> values = this.get(index).values;
				for (int valueIdx = values.size(); valueIdx-- > 0;) {
					// Only exact values match, so a range that contains the point is not split.
					// Properties left empty are removed.
					if (value.equals(values.get(valueIdx)))
						values.remove(valueIdx);
				}
				if (values.size() == 0)
					this.remove(index);
			}
		}

		@Override
		public boolean add(Property property) {
			if (property != null)
				flags |= property.type.flags;
			return super.add(property);
		}

		/*
		 * Sets the given point as the value of the property
		 */
		public void setPoint(PropertyType type, int col, int row) {
			if (board != null) {
				if (col >= board.width)
					col = -1;
				if (row >= board.height)
					row = -1;
				else if (flipped)
					row = board.height - 1 - row;
			}
			String value = toSgfPoint(col, row, false);
			setValue(type, value);
		}

		/*
		 * Returns the given part of the property's first composed value as float
		 */
		public float getRealValue(PropertyType type, int part) {
			Property p = findProperty(type);
			if (p != null && p.values != null && p.values.size() > 0) {
				String text = p.values.get(0), compoPart = compositePart(text, part);
				if (compoPart.length() > 0)
					try {
						return Float.parseFloat(compoPart);
					} catch (NumberFormatException e) {
						MainActivity.logDebug(e.getMessage()+"\n");
					}
			}
			return Float.NaN;
		}

		/*
		 * Parse all properties and their values of the node after the given index
		 */
		public void parseAll(byte[] data, int index) {
			PropertyType type = PropertyType.NULL;// Type set as soon as the first value is read
			String name = null;// Name of the current property
			// Property names collect only uppercase letters, so "AddBlack" yields "AB". An
			// uppercase letter after a value has been read starts a new name. Bytes at or below
			// space are skipped, and since bytes are signed this includes every byte at or above
			// 0x80 outside a value.
			for (int pos = index; ++pos < data.length;) {
				if (data[pos]<=' ')
					continue;
				switch (data[pos]) {
				case ')':
				case ';':
					return;// End of the node
				case '(':
					pos = findParenEnd(data, pos);
					name = null;
					continue;
				case '[':
					int valueStart = pos + 1;// Start of value in bytes
					pos = findNodeEnd(data, pos);
					// Values that come before any property name are skipped.
					if (name == null)
						continue;
					boolean newType = type == PropertyType.NULL;
					if (newType) {
						try {
							type = PropertyType.valueOf(name);
						} catch (IllegalArgumentException e) {
							/* Look for a type in the last two or the last character */
							if (name.length() > 2) {
								try {
									type = PropertyType
											.valueOf(name.substring(name.length() - 2));
								} catch (IllegalArgumentException e1) {
									try {
										type = PropertyType.valueOf(name.substring(name
												.length() - 1));
									} catch (IllegalArgumentException e2) {
										/* nothing */
									}
								}
								if (type != PropertyType.NULL) {
									/* Only support first property of this type */
									if (this.hasProperty(type))
										type = PropertyType.NULL;
									else
										MainActivity.appendResourceMessage(R.string.MalformedProperty,
												" " + name + "\n");
								}
							}

							if (type == PropertyType.NULL) {
								type = PropertyType.UNKNOWN;
								if (reportErrors)
									MainActivity.appendResourceMessage(R.string.UnknownProperty, " "
											+ name + "\n");
							}
						}
					}
					if (type != PropertyType.UNKNOWN) {
						setValue(type, decodeBytes(data, valueStart, pos - valueStart,
								(((type.flags & 0x300000) == 0) ? "US-ASCII" : charsetName)));
						continue;
					}
					// An unknown property keeps its name as the first value and each raw value in
					// brackets. This lets writeProperties emit it back unchanged.
					if (newType)
						setValue(PropertyType.UNKNOWN, name);
					setValue(PropertyType.UNKNOWN,
							"[" + decodeBytes(data, valueStart, pos - valueStart, charsetName) + "]");
					continue;
				default:
					if (Character.isUpperCase((char) data[pos])) {
						if (type != PropertyType.NULL) {// Start of a new property
							name = null;
							type = PropertyType.NULL;
						}
						if (name == null)
							name = Character.toString((char) data[pos]);
						else
							name += (char)data[pos];
					}
				}
			}
		}

		/*
		 * Return the given part of the first value as number
		 */
		public NumberValue getNumber(PropertyType type, int part) {
			Property property = findProperty(type);
			if(property==null||property.values==null||property.values.size()==0)
				return null;
			String value = property.values.get(0);
			return NumberValue.parse(compositePart(value, part));
		}

		public String getLabelText(int col, int row) {
			if (!hasProperty(PropertyType.LB))
				return null;
			ArrayList<String> labels = getValues(PropertyType.LB);
			String point = toSgfPoint(col, row, true);
			for (String text : labels) {
				if (compositePart(text, 0).equals(point))
					return compositePart(text, 1);
			}
			return null;
		}

		/*
		 * Write the properties in SGF format
		 */
		public final void writeProperties(BufferedOutputStream stream) throws IOException {
			for (Property p : this) {
				if (p.type != PropertyType.UNKNOWN) {
					int index = 0;
					stream.write(p.type.toString().getBytes("US-ASCII"));
					stream.write('[');
					if (p.values != null) {
						while (true) {
							stream.write(p.values.get(index).getBytes(
									(p.type.flags & 0x300000) == 0 ? "US-ASCII" : charsetName));
							if (++index >= p.values.size())
								break;
							stream.write(']');
							stream.write('[');
						}
					}
					stream.write(']');
					continue;
				}
				// Unknown properties keep their name and bracketed values as read
				for (String value : p.values) {
					// Unknown properties are written as stored. The name is ASCII and each
					// bracketed value uses the document charset.
					stream.write(value.getBytes(value.charAt(0) == '[' ? charsetName : "US-ASCII"));
				}
			}
		}

		public PropertyList() {
			super();
		}

		public PropertyList(int initialCapacity) {
			super(initialCapacity);
		}

		/*
		 * Initialize by parsing the properties of an SGF node text
		 */
		public PropertyList(String text) {
			if (text != null && text.length() >= 3)
				parseAll(text.getBytes(), (text.charAt(0) != ';' ? -1 : 0));
		}

		public static void writeAll(PropertyList list,
                                    BufferedOutputStream outstream) throws IOException {
			list.writeProperties(outstream);
		}

		/*
		 * Returns the text of the label at the given point
		 */
		public String findLabel(ArrayList<Label> labels, int col, int row) {
			for (Label label : labels) {
				if (label.point.col == col && label.point.row == row)
					return label.text;
			}
			return null;
		}

		public ArrayList<Label> getLabels() {
			if (!hasProperty(PropertyType.LB))
				return null;
			ArrayList<String> values = getValues(PropertyType.LB);
			ArrayList<Label> list = new ArrayList<>(values.size());
			for (String value : values) {
				list.add(new Label(value));
			}
			return list;
		}

		public ArrayList<PointRange> makeRange(int startCol,
				int startRow, int endCol, int endRow) {
			ArrayList<PointRange> range=new ArrayList<PointRange>(1);
			range.add(new PointRange(startCol,startRow,endCol,endRow));
			return range;
		}

		public void addProperty(PropertyType type) {
			if (!hasProperty(type))
				add(new Property(type));
		}

		/*
		 * Sets a property to the given number
		 */
		public void setReal(PropertyType type, float value) {
			String text = Float.toString(value);
			setValue(type, text);
		}

		/*
		 * Set a compound of a number and a text
		 */
		public void setNumberAndText(PropertyType type, NumberValue num, String text) {
			this.setValue(type, num.toString() + ":" + text);
		}

		/*
		 * Set a compound of two escaped texts
		 */
		public void setCompound(PropertyType type, String first, String second) {
			String compound = escapeValue(first) + ":" + escapeValue(second);
			this.setValue(type, compound);
		}

		public int getInt(PropertyType type) {
			Property property = findProperty(type);
			if(property!=null) {
				return property.getNumber();
			}
			// A missing or unreadable value gives 0, the same as a real zero.
			return 0;
		}

		public Point findNearestPoint(PropertyType type, int col, int row) {
			if (!hasProperty(type))
				return null;
			ArrayList<Point> points = getPoints(type);
			if (points.size() <= 0)
				return null;
			Point nearest = points.get(0);
			if (points.size() > 1) {
				int nearestLength = (nearest.col - col) * (nearest.col - col)
						+ (nearest.row - row) * (nearest.row - row);
				for (int index = 1; index < points.size(); index++) {
					Point item = points.get(index);
					int squareLength = (item.col - col) * (item.col - col)
							+ (item.row - row) * (item.row - row);
					// Squared distances are compared, and on a tie the earlier point is kept.
					if (squareLength < nearestLength) {
						nearest = item;
						nearestLength = squareLength;
					}
				}
			}
			return nearest;
		}

		public void setSimpleText(PropertyType type, String text) {
			setValue(type, escapeValue(text));
		}

		@Override
		public void clear() {
			super.clear();
			flags = 0;
		}

		/*
		 * Return the first value as number
		 */
		public NumberValue getNumberValue(PropertyType type) {
			Property property = findProperty(type);
			if(property==null||property.values==null||property.values.size()==0)
				return null;
			return NumberValue.parse(property.values.get(0));
		}

		public void setInt(PropertyType type, int value) {
			setValue(type, String.valueOf(value));
		}

		/*
		 * Return all points of a property
		 */
		public ArrayList<Point> getPoints(PropertyType type) {
			Property prop = findProperty(type);
			if (prop != null)
				return prop.getPoints();
			return null;
		}

		/*
		 * Return text property's first value cleaned up
		 */
		public String getCleanText(PropertyType type) {
			Property property = findProperty(type);
			if(property==null||property.values==null||property.values.size()==0)
				return null;
			String text = property.values.get(0);
			return cleanText(text);
		}

		/*
		 * Completely remove all occurrences of properties having the given type
		 */
		public void removeProperty(PropertyType type) {
			for (int index = this.size(); index-- > 0;) {
				if (this.get(index).type == type)
					this.remove(index);
			}
		}

		/*
		 * Returns the text representation of the property list
		 */
		@Override
		public String toString() {
			ByteArrayOutputStream outstream = new ByteArrayOutputStream(32);
			BufferedOutputStream buff = new BufferedOutputStream(outstream);
			try {
				writeProperties(buff);
				buff.close();
			} catch (IOException e) {
				return "";
			}
			return outstream.toString();
		}
	}

	public class Property {
		public final PropertyType type;// The type of this property
		public ArrayList<String> values;// Values set for this property

		/*
		 * Add a value received for this property
		 */
		public void addValue(String text) {
			// Non-text types with bits 0xe8000 lose all whitespace, so "a a" becomes "aa". Equal
			// values are stored once, except in UNKNOWN, whose list holds names and values in turn.
			if (((type.flags & 0x300000) == 0)
					&& ((type.flags & 0xe8000) != 0))
				text = stripWhitespace(text);
			if (values == null)
				values = new ArrayList<>();
			else if (type != PropertyType.UNKNOWN) {
				for (String val : values) {
					if (text.equals(val))
						return;// No redundant values
				}
			}
			values.add(text);
		}

		/*
		 * Get all points represented by this property, expanding ranges
		 */
		public ArrayList<Point> getPoints() {
			if (values == null)
				return null;
			ArrayList<Point> points = new ArrayList<>();
			for (String val : values) {
				Point pt = new Point(val);
				if (pt.col < 0)
					continue;
				String second = compositePart(val, 1);
				// A range expands row by row over the rectangle between its corners, which may be
				// given in any order. Example: "aa:cc" gives 9 points. A first point that cannot
				// be read skips the value.
				if (second.length() >= 2) {
					Point pt1 = new Point(second);
					int startCol = Math.min(pt.col, pt1.col), startRow = Math.min(
							pt.row, pt1.row), endCol = Math.max(pt.col, pt1.col), endRow = Math
							.max(pt.row, pt1.row);
					for (int row = startRow; row <= endRow; row++) {
						for (int col = startCol; col <= endCol; col++)
							points.add(new Point(col, row));
					}
				}
				else
					points.add(pt);
			}
			return points;
		}

		/*
		 * Parse and return the property's first value as an integer number
		 */
		public int getNumber() {
			if(values != null && values.size() > 0) {
				String text = values.get(0);
				int result=0;
				try {
					// Integer.decode also reads hex and octal, so "0x10" gives 16 and "010" gives
					// 8.
					result = Integer.decode(text).intValue();
				} catch (NumberFormatException e) {
					MainActivity.logDebug(e.getMessage()+"\n");
				}
				return result;
			}
			else {
				String reason=type.label+" ";
				if(MainActivity.resources!=null) {
					reason=reason+MainActivity.resources.getString(R.string.valueMissing);
					MainActivity.logDebug(reason+"\n");
				}
			}
			return 0;
		}

		public Property(PropertyType type) {
			this.type = type;
			values = null;
		}

		/*
		 * Create and initialize a property with a given value string
		 */
		public Property(PropertyType type, String text) {
			this.type = type;
			addValue(text);
		}

		/*
		 * Does this property have the given value as one of its values?
		 */
		public boolean containsValue(String value) {
			if (values != null)
				for (String stored : values) {
					if (value.equals(stored))
						return true;
				}
			return false;
		}

		/*
		 * Make a duplicate of this Property
		 */
		public Property copy() {
			Property h = new Property(type);
			if (values != null) {
				h.values = new ArrayList<>(values.size());
				h.values.addAll(values);
			}
			return h;
		}
	}

	public class Label {
		public final Point point;
		public final String text;

		/**
		 * Extract point and label text from label property value
		 */
		public Label(String label) {
			// Example: "dd:A" gives the point from "dd", whose third character ':' is below 'A',
			// and the text "A".
			point = new Point(label);
			text = compositePart(label, 1);
		}

		public Label(int col, int row, String label) {
			point = new Point(col, row);
			text = label;
		}
	}

	public class PointRange {
		public final Point from, to;// First point and final point in a range

		/**
		 * Initialize from property value
		 *
		 * @param text Text of the value from which to initialize
		 */
		public PointRange(String text) {
			from = new Point(text);
			// A single point has no second part, so its end is (-1, -1).
			to = new Point(compositePart(text, 1));
		}

		public PointRange(int fromCol, int fromRow, int toCol, int toRow) {
			from = new Point(fromCol, fromRow);
			to = new Point(toCol, toRow);
		}
	}

	public class Point {
		public int col, row;// Column and row of this Point

		/**
		 * Initialize Point from an SGF-format value
		 *
		 * @param text Text for this Point to parse and initialize
		 */
		public Point(String text) {
			// The rules match getMove: -3 for no text, -2 for resign, -4 for forfeit and -1 for
			// anything unreadable.
			if (text == null) {
				col = row = -3;
				return;
			}
			if (text.length() == 2 || text.length() > 2 && text.charAt(2) < 'A') {
				col = coordIndex(text.charAt(0));
				row = coordIndex(text.charAt(1));
				if (board != null) {
					if (col >= board.width) {
						col = -1;
					}
					if (row >= board.height) {
						row = -1;
					}
					else if (flipped) {
						row = board.height - 1 - row;
					}
				}
			}
			else if (text.length() > 2
					&& (text.charAt(0) == 'r' || text.charAt(0) == 'R')
					&& (text.charAt(1) == 'e' || text.charAt(1) == 'E')
					&& (text.charAt(2) == 's' || text.charAt(2) == 'S'))
				row = col = -2;// Resign
			else if (text.length() > 2
					&& (text.charAt(0) == 'f' || text.charAt(0) == 'F')
					&& (text.charAt(1) == 'o' || text.charAt(1) == 'O')
					&& (text.charAt(2) == 'r' || text.charAt(2) == 'R'))
				row = col = -4;// Forfeit
			else
				row = col = -1;// Invalid coordinates
		}

		@Override
		public String toString() {
			return toSgfPoint(col, row, false);
		}

		/**
		 * Initialize from two direct coordinates
		 *
		 * @param col Column of the Point
		 * @param row Row of the Point
		 */
		public Point(int col, int row) {
			this.col = col;
			this.row = row;
		}
	}

	public static class NumberValue {
		public int value;// The value

		/* Assign the numerical value directly */
		public NumberValue(int number) {
			this.value = number;
		}

		/*
		 * Determine the number value from a string or return null if parsing failed
		 */
		public static NumberValue parse(String text) {
			if(text!=null)
				try
				{
					return new NumberValue(Integer.decode(text));
				} catch (NumberFormatException e) {
					MainActivity.logDebug(e.getMessage()+"\n");
				}
			return null;
		}

		@Override
		public String toString() {
			return String.valueOf(value);
		}
	}

	/**
	 * Constant names are matched against names read from files with valueOf, so renaming one
	 * changes which properties are recognised. NULL marks a name whose type is not yet known
	 * during parsing. UNKNOWN holds unrecognised properties.
	 */
	public enum PropertyType {

		NULL(null, 0),

		/* Move properties */

		B("Black", 8388864),
		BL("Black time left", 131328),
		BM("Bad move", 262404),
		DO("Doubtful", 65796),
		IT("Interesting", 65796),
		KO("Ko", 65792),
		MN("set MoveNumber", 33040),
		OB("OtStones Black", 33024),
		OW("OtStones White", 33024),
		TE("Tesuji", 262404),
		W("White", 8388864),
		WL("White time left", 131328),

		/* Setup properties */

		AB("Add Black", 83886592),
		AE("Add Empty", 83886592),
		AW("Add White", 83886592),
		PL("Player to play", 524800),

		/* Node annotation properties */

		AR("Arrow", 104857730),
		C("Comment", 2097281),
		CR("Circle", 71303298),
		DD("Dim points", 138416258),
		DM("Even position", 262276),
		FG("Figure", 34668680),
		GB("Good for Black", 262276),
		GW("Good for White", 262276),
		HO("Hotspot", 262276),
		LB("Label", 105906306),
		LN("Line", 104857730),
		MA("Mark", 71303298),
		N("Nodename", 1048704),
		PM("Print move mode", 37000),
		SL("Selected", 71303298),
		SQ("Square", 71303298),
		TR("Triangle", 71303298),
		UC("Unclear pos", 262276),
		V("Value", 131204),
		VW("View", 138416258),

		/* Root properties */

		AP("Application", 34636800),
		CA("Charset", 1049600),
		FF("Fileformat", 33792),
		GM("Game", 33792),
		ST("Style", 33792),
		SZ("Size", 33588224),

		/* Game info properties */

		AN("Annotation", 1050624),
		BR("Black rank", 1050624),
		BT("Black team", 1050624),
		CP("Copyright", 1050624),
		DT("Date", 1050624),
		EV("Event", 1050624),
		GC("Game comment", 2099200),
		GN("Game name", 1050624),
		ON("Opening", 1050624),
		OT("Overtime", 1050624),
		PB("Player Black", 1050624),
		PC("Place", 1050624),
		PW("Player White", 1050624),
		RE("Result", 1050624),
		RO("Round", 1050624),
		RU("Rules", 1050624),
		SO("Source", 1050624),
		TM("Timelimit", 133120),
		US("User", 1050624),
		WR("White rank", 1050624),
		WT("White team", 1050624),

		TB("Territory Black", 138412162),
		TW("Territory White", 138412162),

		HA("Handicap", 34816),
		KM("Komi", 133120),

		MULTIGOGM("MULTIGOGM", 33792),
		UNKNOWN("Unknown", 203423776);

		public final String label;
		public final int flags;

		PropertyType(String label, int flags)
		{
			this.label = label;
			this.flags = flags;
		}
	}
}
