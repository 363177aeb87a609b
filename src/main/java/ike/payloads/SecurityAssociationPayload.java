/*
 * Parses a security association payload: DOI and situation words, three flags from the situation
 * bits, then a run of SaProposal entries laid end to end. updateLength recomputes the length from
 * the proposals. toBytes writes the same layout and requires at least one proposal.
 */
package ike.payloads;

import com.elviro.common.ByteUtil;
import vpn.ipsec.IkeConstants;


import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of SA payload
 * 
 */
public class SecurityAssociationPayload extends BasePayload
{
	private int doi;
	private int situation;
	public boolean identityOnly = true;
	public boolean secrecy = false;
	public boolean integrity = false;
	private SaProposal selectedProposal;
	private List<SaProposal> proposals = new ArrayList<SaProposal>();

	public SecurityAssociationPayload(byte[] body, int offset, int length)
	{
		super(body, offset, length);
		payloadType = IkeConstants.PAYLOAD_SECURITY_ASSOCIATION;

		doi = ByteUtil.readInt(body, offset + 4);
		situation = ByteUtil.readInt(body, offset + 8);

		// Bits 0, 1 and 2 of situation set the flags; situation 5 gives identityOnly and integrity
		// true, and secrecy false.
		identityOnly = ((situation & 1) == 1);
		secrecy = (((situation >> 1) & 1) == 1);
		integrity = (((situation >> 2) & 1) == 1);

		int proposalOffset = 12;
		// Each proposal gets the bytes left before payloadLength and moves the offset on by its
		// own length. A nonpositive length stops the loop, which would otherwise never advance.
		// Example: payloadLength 112 with proposals of 52 and 48 reads at offsets 12 and 64, then
		// stops at 112.
		while (((payloadLength - proposalOffset) > 0))
		{
			SaProposal p = new SaProposal(body, offset + proposalOffset, payloadLength - proposalOffset);
			if (p.getLength() <= 0)
			{
				break;
			}
			((List) proposals).add(p);
			proposalOffset += p.getLength();
		}

		// A proposal is preselected only when exactly one was parsed; otherwise selectedProposal
		// stays null until set.
		if (proposals.size() == 1)
		{
			selectedProposal = (SaProposal) (Object) proposals.get(0);
		}
	}

	@Override
	public void updateLength()
	{
		int length = 12;
		for (SaProposal p1 : (List<SaProposal>) (List) proposals)
		{
			// Each proposal refreshes its own length first, so the total reflects nested changes.
			p1.updateLength();
			length += p1.getLength();
		}

		this.payloadLength = (short) length;
	}

	@Override
	public byte[] toBytes()
	{
		byte[] bytes = super.toBytes();
		bytes = ByteUtil.appendInt(bytes, doi);
		bytes = ByteUtil.appendInt(bytes, situation);

		if (proposals == null)
		{
			throw new IllegalArgumentException("The proposal is null.");
		}

		if (proposals.isEmpty())
		{
			throw new IllegalArgumentException("The proposal is empty.");
		}

		for (SaProposal proposal : (List<SaProposal>) (List) proposals)
		{
			bytes = ByteUtil.concat(bytes, proposal.toBytes());
		}

		if (bytes.length != getLength())
		{
			logger.error("build sa error.");
			logger.error("Expected length:" + getLength() + "   real length:" + bytes.length);
		}

		return bytes;
	}

	public int getDoi()
	{
		return doi;
	}

	public void setDoi(int doi)
	{
		this.doi = doi;
	}

	public int getSituation()
	{
		return situation;
	}

	public void setSituation(int situation)
	{
		this.situation = situation;
	}

	public SaProposal getSelectedProposal()
	{
		return selectedProposal;
	}

	public void setSelectedProposal(SaProposal selectedProposal)
	{
		this.selectedProposal = selectedProposal;
	}

	public List<SaProposal> getProposals()
	{
		return proposals;
	}

}
