/*
 * Holds one member's record as read from the CRM: identity, contacts, membership and contract
 * dates, freeze data, entry counts, balances and service flags. Every Date field starts at the
 * instant the object is built, and every other field keeps the Java default (null, 0 or false)
 * until it is filled.
 */
package it.solbetra.solbetra.webservices;

import java.util.Date;

public class soapCrMember {
	public int BarCode_Number;
	public String MEMBER_NUMBER;
	public String First_Name;
	public String Second_Name;
	public String SALUTATION;
	public String ZIP_CODE;
	public String SS_NUMBER;
	public String Gender;
	/**
	 * Because of these defaults a missing date reads as the creation time, not null, so a date
	 * equal to that instant may just be unset.
	 */
	public Date Birthday = new Date();
	public Date Starting_Membership_Date = new Date();
	
	public Date Last_Entered__Date= new Date();
	public Date CONTRACT_DATE= new Date();
	public Date LAST_ENTERED_TIME= new Date();
	public String MEMBERSHIP_TYPE;
	public String LENGTH_OF_MEMBERSHIP;
	
	public String CONSULTANT;
	
	public String Home_Phone;
	public String Cell_Beeper;
	public String WORK_PHONE;
	public String E_Mail_Address;
	public String MISC;
	public String MISC_COMBO;
	public String ADDRESS_1;
	public String ADDRESS_2;
	public String Home_Club;
	public String Home_Club_3Lett;
	public String PREFERRED_COMMUNICATION;
	
	
	public Date FIRST_JOIN_DATE= new Date();
	public Date RENEWAL_DATE= new Date();
	public Date DENY_ENTRY_ON_DATE= new Date();
	public Date FREEZE_STARTING_DATE= new Date();
	public Date FREEZE_ENDING_DATE= new Date();
	public String FD_COMMENT_TEXT;
	public Date FORM_EXPIRY_DATE= new Date();
	public Date COMMENT_DATE= new Date();
	/**
	 * Freeze length is a whole count of days, while the fee is a float.
	 */
	public int FREEZE_DAYS;
	public float FREEZE_FEE;
	
	
	public String Address;
	public String State;
	public String City;
	public int StatoCorrente;
	public String ACCOUNT_NUMBER;
	public int RetentionEntries;
	
	/**
	 * Both counts are plain ints, so they read 0 until they are assigned.
	 */
	public int ENTRIES_ALLOWED;
	public int ENTRIES_TO_DAT;
	
	/**
	 * Balance and billing figures are kept as strings, so any arithmetic on them needs parsing
	 * first.
	 */
	public String Bilancio;
	public String BilancioAttualeSommario;
	
	public String DaPagareSommario;
	public String ImportFatturazioneSommario;
	public String BillingCyclesRemaining;
	
	public String MEMBER_COMMENT;
	
	public String UID;
	
	public String NameComplete;
	public int ECM;
	public float Usage;
	public boolean CheckAndGo;
	public boolean CheckAndGoExpress;
	public boolean VPack;
	public String VTrainerName;
	public Date DataAcqVpack = new Date();
	public String SOURCE;
	
	public boolean IsFreezed;
	public boolean IsDrop;


	public boolean BodyAge;			//se c'è o no il controllo del bodyAge; true -> c'è il controllo
	public String BodyAge_StaffName;
	
	/**
	 * Empty constructor; the field initializers above do all of the set-up.
	 */
	public soapCrMember(){}
}
