/*
 * Plain mutable holder for four strings, dM, fS, eC and eM, with a getter and a setter for each
 * and no checks on their values: the device model, the input file's size in bytes, the executed
 * commands and the error messages. The field names are the keys of the stored report.
 */
package com.draranor.audio_video_manager.bugHandling;

public class BugReport {
    private String dM, fS, eC, eM;

    /**
     * Arguments are stored in the order dM, fS, eC, eM.
     */
    public BugReport(String deviceModel, String fileSize, String executedCommand, String errorMessage) {
        this.dM = deviceModel;
        this.fS = fileSize;
        this.eC = executedCommand;
        this.eM = errorMessage;
    }

    public String getdM() {
        return dM;
    }

    public String geteC() {
        return eC;
    }

    public String geteM() {
        return eM;
    }

    public String getfS() {
        return fS;
    }

    public void setdM(String deviceModel) {
        this.dM = deviceModel;
    }

    public void seteC(String executedCommand) {
        this.eC = executedCommand;
    }

    public void seteM(String errorMessage) {
        this.eM = errorMessage;
    }

    public void setfS(String fileSize) {
        this.fS = fileSize;
    }
}
