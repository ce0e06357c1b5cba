package com.lanterio.service.rmi;

/**
 * One contact entry. The id here is a long, while MessageInfoItem uses a String id.
 */
public class ContactInfo
{
	private String contactNum;
	private long id;
	private boolean isOnline;
	private String translatedContactNum;
	/**
	 * The accessors are isMember()/setMember() and isOnline()/setOnline(), so the JavaBeans
	 * property names are member and online, not isMember and isOnline.
	 */
	private boolean isMember;
	
	@Override
	public String toString() {
		return "id:"+id+";contactNum:"+contactNum + ";isMember:"+isMember+";translatedContactNum:"+translatedContactNum + ";isOnline:"+isOnline;
	}

	/**
	 * @return the translatedContactNum
	 */
	public String getTranslatedContactNum() {
		return translatedContactNum;
	}

	/**
	 * @param translatedContactNum the translatedContactNum to set
	 */
	public void setTranslatedContactNum(String translatedContactNum) {
		this.translatedContactNum = translatedContactNum;
	}

	/**
	 * @return the isMember
	 */
	public boolean isMember() {
		return isMember;
	}

	/**
	 * @param isMember the isMember to set
	 */
	public void setMember(boolean isMember) {
		this.isMember = isMember;
	}

	/**
	 * @return the contactNum
	 */
	public String getContactNum() {
		return contactNum;
	}

	/**
	 * @param contactNum the contactNum to set
	 */
	public void setContactNum(String contactNum) {
		this.contactNum = contactNum;
	}

	/**
	 * @return the id
	 */
	public long getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(long id) {
		this.id = id;
	}

	/**
	 * @return the isOnline
	 */
	public boolean isOnline() {
		return isOnline;
	}

	/**
	 * @param isOnline the isOnline to set
	 */
	public void setOnline(boolean isOnline) {
		this.isOnline = isOnline;
	}


}
