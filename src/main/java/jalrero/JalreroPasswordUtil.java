/*
 * Derives and checks passwords with the shared DES helper. Stored values may carry a version
 * prefix before a colon, and only v1 is accepted.
 */
package jalrero;

import com.elviro.common.encrypt.DesEncrypter;

import org.apache.log4j.Logger;

import app.log.LogConfig;

public class JalreroPasswordUtil {
	public static String shortHash(String content){
		// Keeps the first 8 characters of the encrypted text; shorter output throws
		// StringIndexOutOfBoundsException.
		String r=DesEncrypter.getInstance().encrypt(content).substring(0,8);
		return r;
	}
	private static Logger logger = LogConfig.getLogger(JalreroPasswordUtil.class);
	public static boolean verify(String password,String rawPassword){
		String version="v1";
		String content="";
		if(password.indexOf(":")>=0){
			// "v1:abc" gives version v1 and content abc; a value without a colon is treated as v1
			// content.
			String[] parts=password.split(":");
			version=parts[0];
			content=parts[1];
		}else{
			content=password;
		}
		if(version.equals("v1")){
			String hashed = DesEncrypter.getInstance().encrypt(
					rawPassword);
			if (hashed.equals(content)) {
				return true;
			} else {
				return false;
			}
		}else{
			logger.error("The password version is unknown");
			return false;
		}
	}
}
