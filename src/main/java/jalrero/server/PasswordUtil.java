/*
 * Hashes passwords with the shared DES encrypter and checks a password against a possibly
 * versioned hash string.
 */
package jalrero.server;

import com.elviro.common.encrypt.DesEncrypter;

import app.log.LogConfig;

import org.apache.log4j.Logger;

public class PasswordUtil {

	private static Logger log = LogConfig.getLogger(PasswordUtil.class);
	public static String hashPassword(String password){
		String hashPassword = DesEncrypter.getInstance().encrypt(password);
		
		// Only the first 8 characters of the encrypted text are kept.
		return hashPassword.substring(0 ,8);
	}
	
	// inputPw is either "<version>:<hash>" or a bare hash of version v1
	public static boolean checkPassword(String inputPw, String password) {
		String version = "v1";
		String hash = "";
		
		// E.g. "v1:abc" gives version v1 and hash abc, while a bare "abc" is treated as v1.
		if(inputPw.indexOf(":")>=0){
			String[] pwds = inputPw.split(":");
			version = pwds[0];
			hash = pwds[1];
		}else{
			hash = inputPw;
		}
		
		if(version.equals("v1")){
			return DesEncrypter.getInstance().encrypt(password).equals(hash);
		}else{
			// Any version other than v1 fails the check.
			log.error("The password version is unknown");
			return false;
		}
	}
}
