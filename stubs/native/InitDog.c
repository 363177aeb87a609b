/* Stands in for the native dongle library InitDog (InitDog.dll) that vpn.usbkey.DongleReset loads through JNA:
 * no dongle is present here, so the reset reports 5 (not found), as on a machine without one.
 * Build: gcc -shared -fPIC -o libInitDog.so InitDog.c ; run with -Djna.library.path=<its directory>. */
int _00O0(void) { return 5; }
