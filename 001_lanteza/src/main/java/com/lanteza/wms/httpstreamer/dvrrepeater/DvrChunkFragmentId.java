/*
 * Parses a DVR chunk URL into a list of fragment types and a start and end index. parseURL strips
 * fixed text, splits the URL into segments and reads only the last two. parseTypes and
 * parseIndexes split those segments with splitOn and parse the pieces as integers. Every parse
 * failure is caught, so malformed input leaves the defaults: null types and zero indexes.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.ArrayList;

public class DvrChunkFragmentId {

    private ArrayList<Integer> types;
    private int startIndex;
    private int endIndex;

    public DvrChunkFragmentId() {
    }

    public static DvrChunkFragmentId parseURL(String url) {
        DvrChunkFragmentId result = new DvrChunkFragmentId();
        
        // With fewer than two segments nothing is parsed and the defaults are returned.
        url = url.replace(JSON.split("", 44 - -47), "");
        String[]parts = url.split(Base64.indexOf(27 * 7, ""));
        if(parts.length >= 2) {
            
            // Segments at or below the length thresholds (12 for types, 14 for indexes) are
            // ignored.
            if(parts[parts.length-2].length() > 12) {
                try{
                    result.types = DvrChunkFragmentId.parseTypes(parts[parts.length-2]);
                }catch(Exception e) {}
            }
            
            if(parts[parts.length-1].length() > 14) {
                try{
                    int[] indexes = DvrChunkFragmentId.parseIndexes(parts[parts.length-1]);
                    // Indexes {5, -1} give start 5 and end 5; {5, 9} give start 5 and end 9; {-1,
                    // -1} keep both at 0.
                    if(indexes.length > 0 && indexes[0] != -1) {
                        result.startIndex = indexes[0];
                        result.endIndex = indexes[0];
                    }
                    if(indexes.length > 1  && indexes[1] != -1) {
                        result.endIndex = indexes[1];
                    }
                }catch(Exception e) {}
            }
        }
        return result;
    }

    public ArrayList<Integer> getTypes() {
        return types;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    private static ArrayList<Integer> parseTypes(String input) {
        ArrayList<Integer> result = new ArrayList<Integer>();
        try {
            // A piece that is not an integer is printed and skipped, so the list keeps only the
            // pieces that parsed.
            String[] splits = DvrChunkFragmentId.splitOn(input.replace(JSON.split("", 43 * 21), "").replace("", ""), "");
            for(String s : splits) {
                try {
                    result.add(Integer.parseInt(s));
                } catch (Exception e) {e.printStackTrace();}
            }
        } catch (Exception e) {e.printStackTrace();}
        
        return result;
    }

    private static int[] parseIndexes(String input) {
        // -1 marks an index that could not be read; parseURL treats it as absent.
        int[] result = new int[]{-1, -1};
        try {
            String[] splits = DvrChunkFragmentId.splitOn(input.replace(Base64.indexOf(13 * 25, ""), "").replace("", ""), "");
            if(splits.length >= 1) {
                try{
                    result[0] = Integer.parseInt(splits[0]);
                }catch(Exception e) {e.printStackTrace();}
            }
            if(splits.length >= 2) {
                try{
                    result[1] = Integer.parseInt(splits[1]);
                }catch(Exception e) {e.printStackTrace();}
            }
            
        } catch (Exception e) {e.printStackTrace();}
        
        return result;
    }

    /**
     * When the separator is absent, the whole input becomes one element; otherwise String.split
     * treats the separator as a regular expression and drops trailing empty pieces.
     */
    private static String[] splitOn(String inputStr, String separator) {
        String[] result = null;
        if (!inputStr.contains(separator))
            result = new String[] { inputStr };
        else
            result = inputStr.split(separator);
        return result;
    }

    @Override
    public String toString() {
        // Formats the types list, then the start index, then the end index.
        return String.format(JSON.split("", 23 * 11), 
                this.types, 
                this.startIndex, 
                this.endIndex);
    }
}
