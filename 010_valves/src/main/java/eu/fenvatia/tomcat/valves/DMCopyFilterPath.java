/*
 * Holds one path rule: a source and a destination document root, plus the directory size and name
 * prefix that calcDocPath uses to build a document's relative path under both roots.
 */
package eu.fenvatia.tomcat.valves;

public class DMCopyFilterPath {

	private String srcDocPath;
	private String dstDocPath;
	private Integer dirSize;
	private String dirPrefix;
	
	public DMCopyFilterPath() {
		super();
		// fromFile always overwrites this default with the prefix attribute, which is empty when
		// absent, and calcDocPath then picks its own fallback.
		this.dirPrefix = "UP";
	}
	
	public String getSrcDocPath() {
		return srcDocPath;
	}
	public void setSrcDocPath(String srcDocPath) {
		this.srcDocPath = srcDocPath;
	}
	public String getDstDocPath() {
		return dstDocPath;
	}
	public void setDstDocPath(String dstDocPath) {
		this.dstDocPath = dstDocPath;
	}
	public Integer getDirSize() {
		return dirSize;
	}
	public void setDirSize(Integer dirSize) {
		this.dirSize = dirSize;
	}
	public String getDirPrefix() {
		return dirPrefix;
	}
	public void setDirPrefix(String dirPrefix) {
		this.dirPrefix = dirPrefix;
	}
}
