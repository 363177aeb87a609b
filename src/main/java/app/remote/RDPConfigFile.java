/*
 * Reads and writes a text file of key:type:value lines, keeping one entry per key in a map. The
 * constructor creates the file and its parent directories if they are missing, detects the charset
 * from the first 4096 bytes and then calls load. setString and setInt change only the map in
 * memory, and save rewrites the whole file from it, always as UTF-8 and in the map's iteration
 * order rather than the original line order.
 */
package app.remote;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.log.LogConfig;

import org.apache.log4j.Logger;

/**
 * RDP配置文件类
 * 每行格式为 key:type:value
 */
public class RDPConfigFile {
	private final static Logger log = LogConfig.getLogger(RDPConfigFile.class);
	private String filePath=  null;
	private Map<String,Entry> elements = new HashMap<String, Entry>();
	private Charset charset = null;
	private String absolutePath="";
	
	public String getAbsolutePath() {
		return absolutePath;
	}

	/**
	 * type defaults to "s", so a line that fails to parse keeps that type.
	 */
	private class Entry{		
		public Entry(){			
		}
		public Entry(String key,String type,String value){
			this.key=key;
			this.type=type;
			this.value=value;
		}
		String key;
		String type="s";
		String value;
	}
	public RDPConfigFile(String rdpConfigFile){
		try{
			this.filePath = rdpConfigFile;
			File f = new File(rdpConfigFile);
			if(!f.exists()){
				//如果父目录不存在则创建父目录
				if(f.getParentFile()!=null){
					f.getParentFile().mkdirs();
				}
				
				f.createNewFile();
				
			}		
			this.absolutePath=f.getAbsolutePath();
			FileInputStream is = new FileInputStream(f);
			//仅仅读取4096字节查找编码
			this.charset = CharsetDetector.detectFile(f, 4096);
			load(is);
		} catch (FileNotFoundException e) {
			log.error(e,e);
		} catch (IOException e) {
			log.error(e,e);
		}
	}
	public void load(InputStream is){
		elements.clear();
		try {
			DataInputStream dis = new DataInputStream(is);
			BufferedReader reader = new BufferedReader(new InputStreamReader(dis, this.charset));
			String line;
			while ((line = reader.readLine()) != null) {
				//full address:s:203.0.113.10:32863
				String[] results = line.split(":");
				Entry result = new Entry();
				try{
				result.key=results[0];//full address
				result.type=results[1];// s表示string
				if(results.length>=3){
					// i counts parts from one; the first value part (i == 3) starts the value, and
					// each later part is preceded by a colon.
					for(int i = 3;i <= results.length;i++){
						if(i!=3){
							result.value+=":";
						}
						if (result.value == null) {
							result.value = results[i - 1];
						} else {
							result.value += results[i - 1];
						}
					}
				}
				}catch(Exception e){
					
					// A line with no colon fails on results[1]; it is still stored below, with the
					// whole line as its key.
					log.warn("the line is:"+line);
				}
				elements.put(result.key, result);
			}
			dis.close();
		} catch (Exception e) {
			log.error(e,e);
		}
	}
	public void save(){
		FileOutputStream fo=null;
		try {
			fo = new FileOutputStream(this.filePath);
			OutputStreamWriter osw = new OutputStreamWriter(fo,"UTF-8");
			BufferedWriter writer = new BufferedWriter(osw);
			synchronized (this) {
				Iterator<Entry> it = this.elements.values().iterator();
				while(it.hasNext()){
					Entry e= it.next();
					// A null value is written as an empty string; "k:s:" splits into two parts
					// only, so it reloads as null.
					writer.write(e.key+":"+e.type+":"+((e.value==null)?"":e.value));
					writer.newLine();
				}
			}
			writer.flush();
			fo.close();
		} catch (FileNotFoundException e1) {
			log.error(e1,e1);
		} catch (IOException e) {
			log.error(e,e);
		}finally{
			if(fo!=null){
				try {
					fo.close();
				} catch (IOException e) {

				}
			}
		}
	}
	public void setInt(String key,String value){
		//full address:s:http://www.abc.com:80
		Entry e = new Entry(key,"i",value);
		this.elements.put(key, e);
	}
	public String getValue(String key){
		Entry out = this.elements.get(key);
		if(out!=null){
			return out.value;
		}else{
			return null;
		}
	}
	public void setString(String key,String value){
		//full address:s:http://www.abc.com:80
		Entry e = new Entry(key,"s",value);
		this.elements.put(key, e);
	}
	public static void main(String[] args){
		RDPConfigFile rdp=new RDPConfigFile("x:\\test.rdp");
		rdp.save();
	}
}
