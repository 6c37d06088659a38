package com.milerel.kclientlibv50;

import java.util.Map;

/**
 * The variables of one script run: the project's, and 100 local ones with whether each holds text.
 */
public class TempVars {
    public ErrorState errorState = new ErrorState();
    /** The one-based row that the run is for; 0 for none. */
    public int currentIndex;
    public String subProjectPrefix = "";
    public Map<String, String> variaveisProject;
    public Map<String, Boolean> variaveisStringProject;
    public String[] m_variaveis = new String[100];
    public boolean[] m_variaveisString = new boolean[100];
}
