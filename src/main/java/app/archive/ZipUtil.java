/*
 * Writes files and directory trees into a zip archive and extracts a zip archive into a directory.
 * zipFile and zipFileTo open an output stream on first use, pass the source to the recursive
 * addEntry, and close the archive unless the instance was built to stay open, in which case later
 * calls append to the same archive until closeZip is called. unzipFile walks the archive's entries
 * in order and writes each one under the output directory, skipping any entry whose canonical path
 * falls outside it.
 */
package app.archive;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import app.log.LogConfig;

import org.apache.log4j.Logger;

public class ZipUtil {
	private final static Logger log = LogConfig.getLogger(ZipUtil.class);
	private ZipOutputStream zipStream = null;
	/**
	 * When true, zipFileTo leaves the stream open so several sources land in one archive; the file
	 * name passed to later calls is then ignored because the stream already exists.
	 */
	private boolean keepStreamOpen=false;
	/**
	 * When true, addEntry drops its warnings for files it could not add.
	 */
	private boolean quietErrors=false;
	public ZipUtil() {
	}
	public ZipUtil(boolean stayOpen) {
		this.keepStreamOpen=stayOpen;
	}
	public ZipUtil(boolean stayOpen,boolean quiet) {
		this.keepStreamOpen=stayOpen;
		this.quietErrors=quiet;
	}
	public void zipFile(String ZipFileName,String source){
		zipFileTo(ZipFileName, new File(source));
	}
	public void zipFileTo(String ZipFileName,File srcfile){
		
		try {
			if(this.zipStream==null){
				this.zipStream = new ZipOutputStream(new FileOutputStream(ZipFileName));
			}
			addEntry(zipStream, srcfile,srcfile.getName());
			if(!this.keepStreamOpen){
				closeZip();			
			}
		} catch (FileNotFoundException e) {
			log.warn(e);
		} 
	}
	/**
	 * Must be called only while an archive is open; clearing the field lets the next zipFileTo
	 * start a new archive.
	 */
	public void closeZip(){
		try {
			if(log.isDebugEnabled())
			log.debug("zip done");
			this.zipStream.close();
			this.zipStream=null;
		} catch (IOException e) {
			log.error(e,e);
		}
	}
	public void addEntry(ZipOutputStream out, File dirName, String base){
		try {
			int bytes_read;
			if(log.isDebugEnabled())
			log.debug("Zipping "+dirName.getName());
			// Each call catches its own exceptions, so a file that fails is logged and its
			// siblings are still added.
			if (dirName.isDirectory()) {//如果这个目录是目录
				if(log.isDebugEnabled())
				log.debug("Read Directory !");
				File[] flist = dirName.listFiles();//列出所有文件和目录
				// Compress the files
				out.putNextEntry(new ZipEntry(base+"/"));
				if(log.isDebugEnabled())
				log.debug("create zip dir entry:"+base+"/");
				// Children are named relative to this directory: for base "db" a child "a.txt"
				// becomes "db/a.txt", while an empty base keeps child names bare.
				base=(base.length()==0)?"":base+"/";
				for (int i = 0; i < flist.length; i++) {//递归调用这个函数对目录进行归档
					addEntry(out, flist[i], base+flist[i].getName());
				}
			} else { // Compressing a file
				if(log.isDebugEnabled())
				log.debug("Read File !");
				FileInputStream inFile = new FileInputStream(dirName);//打开要归档的文件
				out.putNextEntry(new ZipEntry(base));
				if(log.isDebugEnabled())
				log.debug("base "+base);
				byte[] buffer=new byte[1024];
				while ((bytes_read = inFile.read(buffer)) != -1){
					out.write(buffer, 0, bytes_read);
				}
				inFile.close();
			}
		}catch (Exception e) {
			if(!this.quietErrors){
			log.warn("Process file error! The file is " + dirName.getAbsolutePath());
			log.warn(e);
			}
		}
	}
	public void unzipFile(String ZipFileName,String outfilepath){//解压缩的过程
		try {
			//直接用ZipInputStream读取zip文件
			ZipInputStream zipInStream = new ZipInputStream(new FileInputStream(ZipFileName));
			ZipEntry entry = zipInStream.getNextEntry(); //再将ZIP文件中所有的文件全部重新取出
			while(entry!=null){
				File outdir=new File(outfilepath);
				if(log.isDebugEnabled()){
				log.debug("unziping "+entry.getName());
				log.debug("create top dir:"+outdir.getAbsolutePath());
				}
				outdir.mkdirs();
				if(entry.isDirectory()){   //判断是否为目录，是则创建
					String StrPath=entry.getName();
					// Directory entry names end with "/", so the last character is dropped before
					// building the path.
					String temp=StrPath.substring(0,StrPath.length()-1);
					File tempdir=new File(outfilepath+File.separator+temp);
					if(!isInside(outdir, tempdir)){
						log.warn("skip entry outside output directory:"+entry.getName());
					}else{
						if(log.isDebugEnabled())
						log.debug("create dir:"+tempdir.getAbsolutePath());
						tempdir.mkdir();
					}
				}else{ //不是目录就进行文件创建	
					File outFile=new File(outfilepath+File.separator+entry.getName());
					if(!isInside(outdir, outFile)){
						log.warn("skip entry outside output directory:"+entry.getName());
					}else{
						outFile.createNewFile();
						FileOutputStream fos=new FileOutputStream(outFile);
						//写入文件内容
						byte[] bytes = new byte[1024];
						int len;
						// ZipInputStream returns -1 at the end of the current entry, not of the
						// archive, so this loop copies exactly one entry.
						while((len=zipInStream.read(bytes))!=-1){
							fos.write(bytes, 0, len);
						}
						fos.close();
					}
				}			
				entry = zipInStream.getNextEntry();
			}
			zipInStream.close();
		}		
		catch (FileNotFoundException e) {
			
			log.error(e,e);
			throw new RuntimeException(e);
		}
		catch (IOException e) {
			log.error("zipFileName:"+ZipFileName);
			log.error("outputDirectory:"+outfilepath);			
			log.error(e,e);
			throw new RuntimeException(e);
		}
	}
	// Checks that an entry's target path stays inside the output directory.
	private static boolean isInside(File dir, File target) throws IOException{
		String dirPath=dir.getCanonicalPath();
		// The trailing separator stops a sibling such as /out2 from matching the prefix /out, and
		// canonical paths have ".." segments already resolved.
		if(!dirPath.endsWith(File.separator)){
			dirPath+=File.separator;
		}
		return target.getCanonicalPath().startsWith(dirPath);
	}
	static public void main(String[] args){
		ZipUtil zipUtil=new ZipUtil(true);
		if(args.length>0&&args[0].equals("z")){
			zipUtil.zipFile("test11.zip", "db");
		}else{
			zipUtil.zipFile("xtest11.zip", "db");
			zipUtil.zipFile("xtest11.zip", "default");
			zipUtil.closeZip();
		}
	}

}
