/*
 * One body-age assessment record, with measurements and test results as floats plus birth,
 * creation and last-change dates.
 */
package it.solbetra.solbetra.webservices;

import java.util.Date;

public class soapIMemberBodyAgeItem 
{
	public int PA_OID;
	public String ClubId;
	public String FirstName;
	public String LastName;
	public Date birthday;
	public String Gender;
	public float Height;
	public float Weight;
	public float BMI;
	public float BodyFat;
	public float Wall_Sit;
	public float BodyAge;
	public float ObtainableAge;
	public float BodyWater;
	public float Crunch;
	public float Systolic;
	public float Diastolic;
	public float VO2Max;
	public float Bicept_Strenght;
	public float Sit_And_Reach;
	public Date CreationDate;
	public Date LastModifyDate;
	
	/**
	 * The three dates start at construction time instead of null, so they read as the present
	 * moment until real values are set.
	 */
	public soapIMemberBodyAgeItem()
	{
		birthday= new Date();
		CreationDate= new Date();
		LastModifyDate= new Date();
		
	}
}
