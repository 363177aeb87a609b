/*
 * Two lookups over numeric notify codes. isKnownNotifyType accepts exactly the values 1 to 30, 50
 * to 52, 16384 and 24576 to 24578, the same numbers declared as the NOTIFY_* constants in
 * IkeConstants. describeNotifyError turns a code into readable text and also covers -1 and the
 * local codes 100 to 109, which the known-type check rejects. Many labels end in ": " so that a
 * caller can append detail.
 */
package vpn.ipsec;

// Notify Message Types
public class NotifyCodes
{
    /**
     * For example 30 returns true and 31 falls through to false; the range from 31 to 49 is not
     * accepted.
     */
    public static boolean isKnownNotifyType(short status)
    {
        switch (status)
        {
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
        case 17:
        case 18:
        case 19:
        case 20:
        case 21:
        case 22:
        case 23:
        case 24:
        case 25:
        case 26:
        case 27:
        case 28:
        case 29:
        case 30:
        case 50:
        case 51:
        case 52:
        case 16384:
        case 24576:
        case 24577:
        case 24578:
            return true;
        default:
            break;
        }
        return false;
    }

    /**
     * Return the correspond readable message by the notify code in the
     * NOTIFICATIONs payload.
     */
    public static String describeNotifyError(short status)
    {
        // The initial empty string is always replaced, since the default branch also assigns a
        // label.
        String errorMessage = "";
        switch (status)
        {
        case -1:
            errorMessage = "No Entry";
            break;
        case 1:
            errorMessage = "Invalid Next Payload";
            break;
        case 2:
            errorMessage = "Invalid DOI";
            break;
        case 3:
            errorMessage = "Invalidation Situation: ";
            break;
        case 4:
            errorMessage = "Invalid Cookie: ";
            break;

        case 5:
            errorMessage = "Invalid ISAKMP Major Version: ";
            break;
        case 6:
            errorMessage = "Invalid ISAKMP Minor Version: ";
            break;
        case 7:
            errorMessage = "Invalid Exchange Type: ";
            break;
        case 8:
            errorMessage = "Invalid Flags: ";
            break;
        case 9:
            errorMessage = "Invalid Message ID: ";
            break;
        case 10:
            errorMessage = "Invalid Protocol: ";
            break;
        case 11:
            errorMessage = "Invalid SPI: ";
            break;

        case 12:
            errorMessage = "Invalid Transform: ";
            break;
        case 13:
            errorMessage = "Attributes Not Supported: ";
            break;
        case 14:
            errorMessage = "Invalid Proposal: ";
            break;
        case 15:
            errorMessage = "Bad Proposal Syntax, Invalid Proposal: ";
            break;
        case 16:
            errorMessage = "Payload Malformed: ";
            break;
        case 17:
            errorMessage = "Invalid Key Information: ";
            break;
        case 18:
            errorMessage = "Invalid ID Information: ";
            break;
        // Codes 19 to 22 and 25 to 29 have no case here and reach the default label, even though
        // isKnownNotifyType accepts them; for example 20 yields "Wrong Error Type: ".
        case 23:
            errorMessage = "Invalid Hash Information: ";
            break;
        case 24:
            errorMessage = "Authentication Failed: ";
            break;

        case 30:
            errorMessage = "Unequal Payload Lengths: ";
            break;
        case 50:
            errorMessage = "Attributes Not Support: ";
            break;
        case 51:
            errorMessage = "Retry Limit Reached: ";
            break;
        case 52:
            errorMessage = "Invalid Message Type";
            break;
        case 100:
            errorMessage = "Inconsistent State";
            break;
        case 101:
            errorMessage = "No SPD Entry";
            break;
        case 102:
            errorMessage = "No SA Entry";
            break;
        case 103:
            errorMessage = "No IKE Available";
            break;
        case 104:
            errorMessage = "No Matching Selector";
            break;
        case 105:
            errorMessage = "No Valid PF Key Message Sequence";
            break;
        case 106:
            errorMessage = "No SA and SPD Match";
            break;
        case 107:
            errorMessage = "No IPSec Protected";
            break;
        case 108:
            errorMessage = "Both (Encryption and Authentication) Algorithms Null";
            break;
        case 109:
            errorMessage = "No Encryption on Received IKE Message";
            break;
        case 16384:
            errorMessage = "Connected";
            break;
        case 24576:
            errorMessage = "Responder Lifetime";
            break;
        case 24577:
            errorMessage = "Replay Status";
            break;
        case 24578:
            errorMessage = "Initial Contact";
            break;

        default:
            // Placed last, so the missing break has no effect; any code not listed, such as 0 or
            // 31, gets this label.
            errorMessage = "Wrong Error Type: ";
        }
        return errorMessage;
    }
}
