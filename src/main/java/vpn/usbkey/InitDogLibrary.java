package vpn.usbkey;

import com.sun.jna.Library;

/** The native InitDog library that resets the USB dongle (0 ok, 2 too many dongles, 5 none found). */
public interface InitDogLibrary extends Library {
	int _00O0();
}
