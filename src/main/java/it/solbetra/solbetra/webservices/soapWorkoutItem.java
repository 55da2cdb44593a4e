/*
 * Exposes one workout within a training session to ksoap2 as five indexed integer properties, so
 * it can be sent and read in SOAP messages. The index order is 0 trainindId, 1 workoutId, 2
 * workoutTypeId, 3 durata, 4 calorie, and getProperty, getPropertyInfo and setProperty must all
 * keep that same order.
 */
package it.solbetra.solbetra.webservices;

import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

public class soapWorkoutItem implements KvmSerializable {
    public int trainindId; //id della sessione di allenamento (soapMyTraining)
    public int workoutId; //codice degli esercizi svolti durante l'allenamento
    public int workoutTypeId;
    public int durata;
    public int calorie; 
    
	/**
	 * Returns the field at index i boxed as an Integer; any index outside 0 to 4 returns null.
	 */
	@Override
	public Object getProperty(int i) {
		switch(i){
		case 0:
			return trainindId;
		case 1:
			return workoutId; 
		case 2:
			return workoutTypeId; 
		case 3:
			return durata;
		case 4:
			return calorie;
		}
		return null;
	}

	/**
	 * Must match the five cases in each switch, because ksoap2 walks the indexes from 0 to this
	 * count minus one.
	 */
	@Override
	public int getPropertyCount() {
		return 5;
	}

	/**
	 * Gives each index its field name and integer type; for an unknown index, info is left
	 * unchanged.
	 */
	@Override
	public void getPropertyInfo(int index, Hashtable arg1, PropertyInfo info) {
			 switch(index){
			 case 0:
				 info.type = PropertyInfo.INTEGER_CLASS;
	             info.name = "trainindId";
	             break;
			 case 1:
				 info.type = PropertyInfo.INTEGER_CLASS;
	             info.name = "workoutId";
	             break;
			 case 2:
				 info.type = PropertyInfo.INTEGER_CLASS;
	             info.name = "workoutTypeId";
	             break;
			 case 3:
				 info.type = PropertyInfo.INTEGER_CLASS;
	             info.name = "durata";
	             break;
			 case 4:
				 info.type = PropertyInfo.INTEGER_CLASS;
	             info.name = "calorie";
	             break;
			 }
	}

	/**
	 * Parses the text of o, so a value such as "12.5" throws NumberFormatException, and a null o
	 * throws NullPointerException; unknown indexes are ignored.
	 */
	@Override
	public void setProperty(int i, Object o) {
		 switch(i){
		 case 0:
			 trainindId = Integer.parseInt(o.toString());
			 break;
		 case 1:
			 workoutId= Integer.parseInt(o.toString());
			 break;
		 case 2:
			 workoutTypeId= Integer.parseInt(o.toString());
			 break;
		 case 3:
			 durata= Integer.parseInt(o.toString());
			 break;			 
		 case 4:
			 calorie= Integer.parseInt(o.toString());
			 break;
		 }
	}
	
}
