/*
 * Holds the three fields that every row DTO in this package shares: the owning record's id (fid),
 * the row's own id and its position. Subclasses pass them up through the three-argument
 * constructor, and the no-argument constructor leaves all of them null.
 */
package kd.bos.openapi.form.plugin.thirdapp.entity;

import java.io.Serializable;

/**
 *分录基本信息Dto
 *
 */
public class CommonEntryDto implements Serializable {

	private static final long serialVersionUID = 1063495826665691532L;
	
	private Long fid;
	
	private Long entryId;
	
	private Integer seq;
	
	public CommonEntryDto() {
	}

	public CommonEntryDto(Long fid, Long entryId, Integer seq) {
		this.fid = fid;
		this.entryId = entryId;
		this.seq = seq;
	}

	public Long getFid() {
		return fid;
	}

	public void setFid(Long fid) {
		this.fid = fid;
	}

	public Long getEntryId() {
		return entryId;
	}

	public void setEntryId(Long entryId) {
		this.entryId = entryId;
	}

	public Integer getSeq() {
		return seq;
	}

	public void setSeq(Integer seq) {
		this.seq = seq;
	}
}
