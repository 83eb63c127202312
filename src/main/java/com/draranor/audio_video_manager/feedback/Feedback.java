/*
 * Holds one feedback entry: the user's email and message, text about the input file, the executed
 * command and the output, and a timestamp. The full constructor stamps the time itself, while
 * setters fill fields one at a time.
 */
package com.draranor.audio_video_manager.feedback;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import app.dialogutils.AppHelper;

@Keep
public class Feedback {
    @SerializedName("email")
    private String email;
    @SerializedName("executedCmd")
    private String executedCmd;
    @SerializedName("inputInfo")
    private String inputInfo;
    @SerializedName("msg")
    private String msg;
    @SerializedName("outputInfo")
    private String outputInfo;
    @SerializedName("time")
    private String time;

    /**
     * Leaves every field null, for libraries that create the object first and populate it
     * afterwards.
     */
    public Feedback() {
    }

    public Feedback(String email, String msg, String fileInfoMsg, String executedCmd, String outputInfo) {
        this.email = email;
        this.msg = msg;
        this.inputInfo = fileInfoMsg;
        this.executedCmd = executedCmd;
        this.outputInfo = outputInfo;
        // The time is taken when the object is built, not when it is written.
        this.time = AppHelper.currentDateTimeString();
    }

    public String getEmail() {
        return this.email;
    }

    public String getExecutedCmd() {
        return this.executedCmd;
    }

    public String getInputInfoMsg() {
        return this.inputInfo;
    }

    public String getMsg() {
        return this.msg;
    }

    public String getOutputInfo() {
        return this.outputInfo;
    }

    public String getTime() {
        return this.time;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setExecutedCmd(String executedCmd) {
        this.executedCmd = executedCmd;
    }

    /**
     * Writes the inputInfo field, matching the constructor's fileInfoMsg parameter.
     */
    public void setFileInfoMsg(String fileInfoMsg) {
        this.inputInfo = fileInfoMsg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setOutputInfo(String outputInfo) {
        this.outputInfo = outputInfo;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
