/*
 * Runs PPP authentication negotiation for L2TP tunnels. It builds LCP configure-request frames
 * that carry an authentication option, issues CHAP challenges, checks CHAP responses and records
 * which authentication protocols a peer offered. Each L2TP tunnel has a context, found by its
 * tunnel id, that these methods share as state. handleRequest fills the offered-protocol list that
 * offersPap and offersChap read. buildChapChallenge stores the challenge that verifyChapResponse
 * later reads, so a challenge must be issued on a tunnel before its response can succeed.
 */
package auth;

import com.elviro.common.ByteUtil;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import app.l2tp.L2tpDataPacket;
import app.l2tp.L2tpTunnelContext;

import ppp.option.ChapOption;
import ppp.option.PapOption;
import ppp.option.PppConstants;
import ppp.option.PppOption;

import auth2.CredentialStore;

import app.log.LogConfig;

import org.apache.log4j.Logger;

public class AuthHandler {

	private static Logger log = LogConfig.getLogger(AuthHandler.class);

	/**
	 * Build the PPP type specific option frame.
	 * 
	 * @param buildAll
	 *            If true, the options for all acceptable authentication
	 *            protocols (PAP and CHAP with MD5) are built. Otherwise only
	 *            the option for the given protocol is built.
	 * @param proto
	 *            the PPP authentication protocol which needs reply.
	 */
	public static PppFrame2 buildOptionFrame(boolean buildAll, short proto) {

		List optionList = new ArrayList();

		// The PAP option takes its protocol through the constructor. With buildAll set, both
		// options go into one request, PAP first.
		if (buildAll || proto == PppConstants.PROTOCOL_PAP) {
			PapOption papOp = new PapOption(PppConstants.OPTION_AUTHENTICATION, PppConstants.PROTOCOL_PAP);
			optionList.add(papOp);
		}
		if (buildAll || proto == PppConstants.PROTOCOL_CHAP) {
			ChapOption chapOp = new ChapOption(PppConstants.OPTION_AUTHENTICATION);
			// The option data is the CHAP protocol number followed by algorithm byte 5 (MD5).
			// handleRequest accepts only this same value from peers.
			chapOp.setParts(ByteUtil.toBytes(PppConstants.PROTOCOL_CHAP), ByteUtil.toBytes((byte) 5));
			optionList.add(chapOp);
		}

		// Identifier 0 is used for every request built here.
		PppPayload pppPayload = new PppPayload(PppConstants.CODE_CONFIGURE_REQUEST, (byte) 0, optionList);
		PppFrame2 frame = new PppFrame2(PppConstants.PROTOCOL_LCP, pppPayload);
		return frame;
	}

	/**
	 * Builds a CHAP challenge frame and keeps the challenge in the tunnel context.
	 */
	public static PppFrame2 buildChapChallenge(L2tpTunnelContext tunnelContext) {
		// Code 1 is a CHAP Challenge, with identifier 0.
		ChapPacket packet = new ChapPacket((byte) 1, (byte) 0);
		Random rand = new SecureRandom();
		byte[] challenge = new byte[16];
		rand.nextBytes(challenge);
		// Each call overwrites the stored challenge, so a response to an earlier challenge no
		// longer matches.
		tunnelContext.setSessionData(challenge);
		// The size must stay 16, because ChapPacket.serialize always copies exactly 16 challenge
		// bytes.
		packet.setValueSize((byte) 16);
		packet.setChallenge(challenge);
		packet.setChapName("qq");
		return new PppFrame2(PppConstants.PROTOCOL_CHAP, packet);
	}

	public static boolean offersChap(final L2tpTunnelContext tunnelContext) {
		// The offered-protocol list holds Short values and is scanned in order until the first
		// match, so duplicate entries do not change the result.
		for (Iterator iter = tunnelContext.getOfferedAuthProtocols().iterator(); iter.hasNext();) {
			Short id = (Short) iter.next();
			if (id.shortValue() == PppConstants.PROTOCOL_CHAP) {
				return true;
			}
		}
		return false;
	}

	public static boolean offersPap(final L2tpTunnelContext tunnelContext) {

		for (Iterator iter = tunnelContext.getOfferedAuthProtocols().iterator(); iter.hasNext();) {
			Short id = (Short) iter.next();
			if (id.shortValue() == PppConstants.PROTOCOL_PAP) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks a CHAP response against MD5(identifier + password + challenge)
	 * and builds the success or failure reply.
	 */
	public static PppFrame2 verifyChapResponse(L2tpDataPacket packet) {
		final L2tpTunnelContext tunnelContext = L2tpTunnelContext.findByTunnelId(packet.getTunnelId());
		boolean success = false;
		ChapPacket chapPacket = (ChapPacket) packet.getPppMessage().getPayload();
		byte[] value = chapPacket.getChallenge();
		String name = chapPacket.getChapName();
		byte[] challenge = tunnelContext.getSessionData();
		// An unknown name gives a null password, which skips the check and leaves success false,
		// so a Failure is sent.
		String pwd = CredentialStore.getInstance().getPassword(name);
		if (pwd != null) {
			byte id = chapPacket.getIdentifier();
			// The hash input is identifier, then password bytes in the default charset, then the
			// stored challenge. For example, identifier 7, password "ab" and a 16-byte challenge
			// give 19 bytes.
			byte[] temp = ByteUtil.prepend(id, pwd.getBytes());
			temp = ByteUtil.concat(temp, challenge);
			try {
				MessageDigest md = MessageDigest.getInstance("md5");
				byte[] expectedValue = md.digest(temp);

				// These entries are written only when debug is enabled, but they are logged at
				// info level.
				if (log.isDebugEnabled()) {
					log.info("name:" + name);
					log.info("identifier:" + id);
					log.info("challenge:" + ByteUtil.toHex(challenge));
					log.info("response value:" + ByteUtil.toHex(value));
					log.info("expected value:" + ByteUtil.toHex(expectedValue));
				}

				// On a match, the peer's name is recorded in the tunnel context as the client
				// name.
				if (ByteUtil.isEqual(expectedValue, value)) {
					success = true;
					tunnelContext.setClientName(name);
				}
			} catch (Exception e) {
				// A digest failure is logged and success stays false.
				log.error(e, e);
			}
		}
		// Code 3 is Success and code 4 is Failure. The reply echoes the response's identifier so
		// the peer can pair them.
		ChapPacket cp = new ChapPacket(success ? (byte) 3 : (byte) 4,
				packet.getPppMessage().getPayload().getIdentifier());
		return new PppFrame2(PppConstants.PROTOCOL_CHAP, cp);
	}

	/**
	 * Process a received option request.
	 * <p>
	 * Records the authentication protocols offered in the options and, for
	 * code 3, answers with an option frame for PAP, or else for CHAP.
	 * 
	 */
	public static PppFrame2 handleRequest(L2tpDataPacket packet) {
		L2tpTunnelContext tunnelContext = L2tpTunnelContext.findByTunnelId(packet.getTunnelId());

		List optionList = ((PppPayload) packet.getPppMessage().getPayload()).getOptions();

		// A message with no options yields no reply.
		if (null == optionList || optionList.isEmpty()) {
			return null;
		}
		for (Iterator iter = optionList.iterator(); iter.hasNext();) {
			PppOption option = (PppOption) iter.next();
			byte[] optionData = option.getBytes();
			if (option.getType() == PppConstants.OPTION_AUTHENTICATION) {
				// CHAP counts only as a 5-byte option whose data is the 2-byte protocol plus an
				// algorithm byte. Any algorithm other than 5 is logged and not recorded.
				if (ByteUtil.readShort(optionData, 0) == PppConstants.PROTOCOL_CHAP && option.getLength() == 5) {
					if (optionData[2] == 5) {
						tunnelContext.getOfferedAuthProtocols().add(Short.valueOf(PppConstants.PROTOCOL_CHAP));
					} else {
						log.warn("The client can't support CHAP with MD5.The client prefered algorithm: "
								+ optionData[2] + ".The client from :" + tunnelContext.getPublicAddress());
					}
				}
				// PAP is recorded on a protocol match alone, with no length check. Repeated
				// options add repeated entries.
				if (ByteUtil.readShort(option.getBytes(), 0) == PppConstants.PROTOCOL_PAP) {
					tunnelContext.getOfferedAuthProtocols().add(Short.valueOf(PppConstants.PROTOCOL_PAP));
				}
			}
		}
		// Only a configure-nak gets an answer, and PAP is preferred over CHAP. Every other code
		// only records the offered protocols and returns null.
		if (packet.getPppMessage().getPayload().getCode() == PppConstants.CODE_CONFIGURE_NAK) {
			if (AuthHandler.offersPap(tunnelContext)) {
				return AuthHandler.buildOptionFrame(false, PppConstants.PROTOCOL_PAP);
			} else if (AuthHandler.offersChap(tunnelContext)) {
				return AuthHandler.buildOptionFrame(false, PppConstants.PROTOCOL_CHAP);
			}
		}
		return null;
	}
}
