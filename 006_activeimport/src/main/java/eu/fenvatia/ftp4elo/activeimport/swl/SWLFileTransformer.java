package eu.fenvatia.ftp4elo.activeimport.swl;

import de.elo.ix.client.Keyword;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class SWLFileTransformer {

	// Globale Variablen
	// m_saveLine setzen wir, wenn eine Zeile auf einer hoeheren Ebene gefunden wird,
	// als die, auf der die Rekursion gerade arbeitet.
	// Dazu arbeiten wir rekursiv, um in tieferen Ebenen die vorherigen KW einhaengen zu koennen.
	// wir brauchen also einen mechanismus, um aus den tieferen Ebenen zurueckzukommen.
	// dieser mechanismus ist m_saveLine.

	private static String m_saveLine = null;

	
	//CalculateID
	// Bildet die Id aus der groupname und dem Array mit Parent ID und der aktuellen ID (levelId)

	private static String calcLevelId(String groupname, int[] parentIDs,
			int levelId) {

		// Each level index becomes two letters, tens digit then units digit in base 26, so indices
		// 0 to 675 map to AA to ZZ.
		String levelChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		String retVal = groupname;
		int trenner1, trenner2;

		trenner1 = 0;
		trenner2 = 0;

		try {
			if (parentIDs != null) {

				// Without parent IDs the result is the bare group name; otherwise the separator
				// comes first, then two letters per ancestor plus two for levelId.
				retVal += "¶.";
				for (int i = 0; i < parentIDs.length + 1; i++) {
					int xlevel = 0;
					if (i < parentIDs.length) {
						xlevel = parentIDs[i];
					} else {
						xlevel = levelId;
					}

					// trenner 1 ist der ZAHLENWERT, nicht Position im
					// Buchstabenstring!!
					trenner1 = (int) Math.floor(xlevel / 26);
					// trenner 2 ist die Position im Buchstabenstring
					// ABCDEFG...
					trenner2 = xlevel
							- (int) Math.floor(xlevel / 26) * 26;

					// An index of 676 or more pushes trenner1 past Z, substring throws, and the
					// catch returns the ID built so far.
					retVal += levelChars
							.substring(trenner1, trenner1 + 1);
					retVal += levelChars
							.substring(trenner2, trenner2 + 1);

				}

			}

		} catch (Exception ex) {
			ex.printStackTrace();

		}

		return retVal;
	}
	
	//flatList
	//Erzeugt einfache Liste masterliste aller keywords aus einem Keywordarray parent inkl. aller Children

	private static HashMap<String, Keyword> flattenList(Keyword[] parent,
			HashMap<String, Keyword> masterList) {

		// The same map is filled through every recursive call, so children land in the caller's
		// map; a repeated ID keeps the last keyword.
		HashMap<String, Keyword> retval = masterList;

		// Wenns null ist, dann erzeugen wirs
		if (retval == null) {
			retval = new HashMap<String, Keyword>();
		}

		// A null parent array throws NullPointerException here.
		for (Keyword kw : parent) {

			retval.put(kw.getId(), kw);
			if (kw.getChildren() != null && kw.getChildren().length > 0) {
				flattenList(kw.getChildren(), retval);
			}

		}

		return retval;
	}
	
	//getDeleteKeywords
	//Liefert die IDs aller alten Keywords, die in den neuen Keywords nicht mehr vorkommen

	public static String[] getDeleteKeywords(Keyword[] keywordsOld,
			Keyword[] keywordsNew) {

		// Comparison is by ID only, so a renamed keyword that keeps its ID is not listed.
		ArrayList<String> listIDs = new ArrayList<String>();
		HashMap<String, Keyword> listKWOld = null;
		HashMap<String, Keyword> listKWNew = null;

		// Zunaechst listen wir alle Keyword-IDs auf
		listKWOld = flattenList(keywordsOld, null);
		listKWNew = flattenList(keywordsNew, null);

		// Jetzt gehen wir alle Old elemente durch und schauen ob die noch
		// ueberleben
		Set<String> ks = listKWOld.keySet();
		for (Iterator<String> iter = ks.iterator(); iter.hasNext();) {

			String kwId = iter.next();

			// Wenn wir einen Key finden, den es im New nicht gibt, dann muss
			// er weg
			if (listKWNew.get(kwId) == null) {
				listIDs.add(kwId);
			}
		}

		
		return listIDs.toArray(new String[0]);
	}

	// Rekursive Methode, die alle Keywords der Ebene currentlevel einliest und
	// tiefere Ebenen als Children an das jeweils letzte Keyword haengt.
	// levelArray enthaelt die Indizes der Parents, daraus wird die Keyword-ID gebildet.

	private static ArrayList<Keyword> traverseLevel(
			BufferedReader sr, int currentlevel, String lookahead,
			int[] levelArray, String groupname) throws IOException {

		String textline = null;
		ArrayList<Keyword> retval = new ArrayList<Keyword>();
		Keyword kw = null;
		Keyword kwparent = null;
		// Starts at -1 so the first keyword on this level gets index 0.
		int aktuallevel = -1;

		while (true) {

			// Entweder Lookahead oder NextLine
			if (lookahead != null) {
				textline = lookahead;
				lookahead = null;
			} else {
				// Lines are read only through lookahead or this reader, so every line is consumed
				// exactly once across all recursion levels.
				textline = sr.readLine();
			}

			// Nothing left. return.
			if (textline == null)
				break;

			// Leere Zeilen ignorieren wir, weil Keywords immer mit dem Level beginnen.
			if (textline.length() < 1) {
				continue;
			}

			// Das erste Zeichen ist der Level, der Rest ist der Text.

			int level = Integer.parseInt(textline.substring(0, 1));
			String text = textline.substring(1);

			// Wenn es der Ebene entspricht, in der wir uns gerade befinden.
			if (level == currentlevel) {

				kw = new Keyword();
				aktuallevel++;

				String swlId = calcLevelId(groupname, levelArray, aktuallevel);

				kw.setText(text);
				kw.setId(swlId);
				retval.add(kw);

				// Wir wissen noch nicht, ob Kinder folgen, also merken wir uns
				// dieses Keyword als moeglichen Parent.

				kwparent = kw;

				// und damit weitermachen
				continue;
			}

			// Hoehere Ebene: Zeile fuer den Aufrufer merken und zurueckkehren
			if (level <= currentlevel) {

				// The line belongs to an outer level; it is handed up through the static field
				// because the return value only carries the children.
				m_saveLine = textline;
				break;
			}

			// Tiefere Ebene: Index des aktuellen Parents anhaengen und
			// die Kinder rekursiv einlesen.
			
			int[] newLevelArray = new int[levelArray.length + 1];
			System.arraycopy(levelArray, 0, newLevelArray, 0, levelArray.length);
			newLevelArray[newLevelArray.length - 1] = aktuallevel;

			// The current line is passed as lookahead so the child level parses it as its first
			// keyword instead of losing it.
			ArrayList<Keyword> listChildren = traverseLevel(sr, level, textline,
					newLevelArray, groupname);

			Keyword[] children = listChildren.toArray(new Keyword[0]);
			// A deeper line before any keyword on this level leaves kwparent null and throws here.
			kwparent.setChildren(children);

			// Wenn die Rekursion eine Zeile zurueckgegeben hat, bearbeiten wir
			// diese zuerst, bevor wir die naechste Zeile lesen
			if (m_saveLine != null) {
				// Process the returned line before reading further so its level is checked again
				// at this depth.
				lookahead = m_saveLine;
				m_saveLine = null;
			}
			continue;

		}
		return retval;
	}

	
	
	//transform
	//Uebersetzt den Gruppennamen in ein Keyword und alle Zeilen der Datei
	// in ein Keyword-Array children und liefert das als retval

	public static Keyword[] transformSWLFile(File file, String groupname)
			throws FileNotFoundException, IOException {

		Keyword mainKw;
		ArrayList<Keyword> listKeywords;

		// Reset because the field is static and a previous failed run could leave a pending line
		// behind.
		m_saveLine = null;

		FileInputStream fis = new FileInputStream(file);
		BufferedReader sr = new BufferedReader(new InputStreamReader(fis));

		// Generate maingroup
		mainKw = new Keyword();
		mainKw.setId(groupname);

		// Top-level lines carry level 0 and get IDs of the form group name, separator, two
		// letters.
		listKeywords = traverseLevel(sr, 0, null, new int[0], groupname);

		// Assign this to maingroup
		mainKw.setChildren(listKeywords.toArray(new Keyword[0]));

		// Not reached if parsing throws, so the stream stays open in that case.
		sr.close();

		// Immer genau eine Hauptgruppe zurueckgeben

		return new Keyword[] { mainKw };
	}

}
