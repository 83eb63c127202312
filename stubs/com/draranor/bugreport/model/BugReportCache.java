// Stand-in for com.draranor.bugreport.model.BugReportCache (the bug report library, which no registry serves): the
// in-memory list of pending reports, handed out as the live list (its owner guards it with its own lock).
package com.draranor.bugreport.model;

import java.util.ArrayList;

public class BugReportCache {
    private final ArrayList<BugReport> reports = new ArrayList<>();

    public ArrayList<BugReport> getReports() {
        return reports;
    }
}
