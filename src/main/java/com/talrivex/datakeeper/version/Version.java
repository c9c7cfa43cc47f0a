/*
 * Holds four descriptive strings about a module build and renders them as a boxed text banner;
 * main prints that banner only when the first command-line argument asks for version output.
 */
package com.talrivex.datakeeper.version;

public class Version {
    private String moduleName = "";

    private String versionNo = "";

    private String confirmVersionTime = "";

    private String lastModificationPersonName = "";

    public String getLastModificationPersonName() {
        return lastModificationPersonName;
    }

    public String getModuleName() {
        return moduleName;
    }

    public String getVersionNo() {
        return versionNo;
    }

    public void setConfirmVersionTime(String confirmVersionTime) {
        this.confirmVersionTime = confirmVersionTime;
    }

    public void setLastModificationPersonName(String lastModificationPersonName) {
        this.lastModificationPersonName = lastModificationPersonName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public void setVersionNo(String versionNo) {
        this.versionNo = versionNo;
    }

    public String getConfirmVersionTime() {
        return confirmVersionTime;
    }

    /**
     * Fields keep their empty-string defaults, giving a banner with blank values.
     */
    public Version() {

    }

    public Version(String moduleName, String versionNo,
            String confirmVersionTime, String lastModificationPersonName) {
        super();
        this.moduleName = moduleName;
        this.versionNo = versionNo;
        this.confirmVersionTime = confirmVersionTime;
        this.lastModificationPersonName = lastModificationPersonName;
    }

    /**
     * Each labelled row is padded with spaces until it reaches 49 bytes in the platform default
     * charset, then closed with '*', so it lines up with the 50-character border rows. Counting
     * bytes rather than chars suits two-byte encodings such as GBK, where a CJK character takes
     * two columns. The first label is 16 bytes there, so a 10-character ASCII module name gets 23
     * spaces. A value that is already too long gets no padding and pushes the closing star to the
     * right.
     */
    @Override
    public String toString() {
        String result = "";
        String tmpStr = "";

        result = result + "**************************************************\n";
        result = result + "*                                                *\n";

        // Only the module name is trimmed; the other values are shown as given.
        tmpStr = "*  模块名称   ：" + this.moduleName.trim();
        result = result + tmpStr;
        for (int i = 0; i < 49 - tmpStr.getBytes().length; i++) {
            result = result + " ";
        }
        result = result + "*\n";

        result = result + "*                                                *\n";

        tmpStr = "*  版本号     ：" + this.versionNo;
        result = result + tmpStr;
        for (int i = 0; i < 49 - tmpStr.getBytes().length; i++) {
            result = result + " ";
        }
        result = result + "*\n";

        result = result + "*                                                *\n";

        tmpStr = "*  定版时间   ：" + this.confirmVersionTime;
        result = result + tmpStr;
        for (int i = 0; i < 49 - tmpStr.getBytes().length; i++) {
            result = result + " ";
        }
        result = result + "*\n";

        result = result + "*                                                *\n";

        tmpStr = "*  最后修改人 ：" + this.lastModificationPersonName;
        result = result + tmpStr;
        for (int i = 0; i < 49 - tmpStr.getBytes().length; i++) {
            result = result + " ";
        }
        result = result + "*\n";

        result = result + "*                                                *\n";
        result = result + "**************************************************\n";

        return result;
    }

    /**
     * 是否打印本程序的版本信息 <br>
     * "-v" "-version"
     * 
     * @param args
     * @return
     */
    public static boolean isPrintVersionInfo(String[] args) {
        // True only when the first argument, trimmed and compared ignoring case, is -v or
        // -version; later arguments are never looked at.
        if (args.length > 0) {
            if ("-V".equalsIgnoreCase(args[0].trim())
                    || "-version".equalsIgnoreCase(args[0].trim())) {
                return true;
            }
            else {
                return false;
            }
        }
        else {
            return false;
        }
    }

    /**
     * Without the version flag the program prints nothing.
     */
    public static void main(String[] args) {
        if (Version.isPrintVersionInfo(args)) {
            Version version = new Version();
            version.setModuleName("密码管理包(datakeeper.jar)");
            version.setVersionNo("1.0.0.1");
            version.setConfirmVersionTime("2014-03-13 18:00:00");
            version.setLastModificationPersonName("王明");

            System.out.println(version);
        }
    }
}
