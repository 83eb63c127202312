// Stand-in for com.draranor.bugreport.model.BugReport (the bug report library, which no registry serves): one
// report's data. Each report gets a unique id when it is created. Written with Gson (fields) and read back with
// Jackson (setters, and the id field through its getter).
package com.draranor.bugreport.model;

import java.util.UUID;

public class BugReport {
    private String id;
    private String processId;
    private String deviceModel;
    private String apiVersion;
    private String timeStamp;
    private String processType;
    private String fileSize;
    private String fileInfo;
    private String command;
    private String errorMessage;
    private String email;
    private String userMessage;

    public BugReport() {
        this.id = UUID.randomUUID().toString();
    }

    public String getId() {
        return id;
    }

    public String getProcessId() {
        return processId;
    }

    public void setProcessId(String processId) {
        this.processId = processId;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public void setApiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public void setProcessType(String processType) {
        this.processType = processType;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public void setFileInfo(String fileInfo) {
        this.fileInfo = fileInfo;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setUserMessage(String userMessage) {
        this.userMessage = userMessage;
    }
}
