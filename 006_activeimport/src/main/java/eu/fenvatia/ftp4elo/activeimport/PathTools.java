package eu.fenvatia.ftp4elo.activeimport;

import java.util.ArrayList;
import java.util.Arrays;

public class PathTools {


    /**
     * Joins two multipath strings to one
     * @param path
     * @param otherPath
     * @return
     */
    public static String joinPath(String path, String otherPath) {
        ArrayList<String> ret= new ArrayList<>();

        String parts[]= path.split(";");
        String parts2[]= otherPath.split(";");
        ret.addAll(Arrays.asList(parts));

        for (int i= 0; i < parts2.length; i++) {
            boolean isInPath= false;
            for (int j= 0; j < parts.length; j++) {
                if (parts[j].equalsIgnoreCase(parts2[i])) {
                    isInPath= true;
                    break;
                } // if equals
            } // for
            if(!isInPath) ret.add(parts2[i]);
        } // for paths in other join
        return String.join(";", ret.toArray(new String[0]));
    } // joinPath
} // PathTools
