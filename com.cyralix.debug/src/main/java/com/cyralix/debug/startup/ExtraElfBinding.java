/*
 * Holds one extra ELF entry: its project, build configuration and program path, plus whether to
 * build, download at an offset and load symbols at an address. Instances are plain mutable values,
 * duplicated with the copy constructor.
 */
package com.cyralix.debug.startup;

/**
 * 备用 ELF 绑定数据。
 */
public class ExtraElfBinding {
    /**
     * String fields start empty and every setter maps null to empty, so the getters never return
     * null.
     */
    private String project = "";
    private String buildConfig = "";
    private String programPath = "";
    /**
     * All three flags default to true, the same defaults the dialog gives a new entry.
     */
    private boolean performBuild = true;
    private boolean download = true;
    private String downloadOffset = "";
    private boolean loadSymbols = true;
    private String symbolAddress = "";

    public ExtraElfBinding() {
    }

    /**
     * Copies every field, so other must not be null. Strings are shared, which is harmless because
     * they are immutable.
     */
    public ExtraElfBinding(ExtraElfBinding other) {
        this.project = other.project;
        this.buildConfig = other.buildConfig;
        this.programPath = other.programPath;
        this.performBuild = other.performBuild;
        this.download = other.download;
        this.downloadOffset = other.downloadOffset;
        this.loadSymbols = other.loadSymbols;
        this.symbolAddress = other.symbolAddress;
    }

    public String getProject() {
        return project;
    }

    public void setProject(String project) {
        this.project = project == null ? "" : project;
    }

    public String getBuildConfig() {
        return buildConfig;
    }

    public void setBuildConfig(String buildConfig) {
        this.buildConfig = buildConfig == null ? "" : buildConfig;
    }

    public String getProgramPath() {
        return programPath;
    }

    public void setProgramPath(String programPath) {
        this.programPath = programPath == null ? "" : programPath;
    }

    public boolean isPerformBuild() {
        return performBuild;
    }

    public void setPerformBuild(boolean performBuild) {
        this.performBuild = performBuild;
    }

    public boolean isDownload() {
        return download;
    }

    public void setDownload(boolean download) {
        this.download = download;
    }

    public String getDownloadOffset() {
        return downloadOffset;
    }

    public void setDownloadOffset(String downloadOffset) {
        this.downloadOffset = downloadOffset == null ? "" : downloadOffset;
    }

    public boolean isLoadSymbols() {
        return loadSymbols;
    }

    public void setLoadSymbols(boolean loadSymbols) {
        this.loadSymbols = loadSymbols;
    }

    public String getSymbolAddress() {
        return symbolAddress;
    }

    public void setSymbolAddress(String symbolAddress) {
        this.symbolAddress = symbolAddress == null ? "" : symbolAddress;
    }
}
