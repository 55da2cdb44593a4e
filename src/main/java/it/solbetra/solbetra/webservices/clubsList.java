package it.solbetra.solbetra.webservices;

import android.content.Context;

import it.solbetra.solbetra.MeUtility;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Lista dei club, mantenuta in un elenco locale da salvare, per limitare le chiamate al webservice.
 */
public class clubsList implements Serializable {
    // da modificare in caso di alterazione dell'oggetto, per evitare conflitti
    private static final long serialVersionUID = 1012455L;
    /**
     * Static, so it is not written with the object, and setObjFileName changes the file used by
     * every instance and by loadFromFile.
     */
    private static String objFilename = "clbList.object";
    private List<soapClubSummary> items;
    public Calendar clubListCacheExp;
    public String getObjFileName()
    {
        return objFilename;
    }
    public void setObjFileName(String newFileName)
    {
        objFilename = newFileName;
    }

    public clubsList()
    {
        items= new ArrayList<soapClubSummary>();
        // Expiry starts from MeUtility.getNullCalendar() until setItems stores a real one.
        clubListCacheExp= MeUtility.getNullCalendar();
    }
    // serve al WebService per intero
    public boolean setItems(List<soapClubSummary> newItems, Context context)
    {
        // Keeps the given list itself, not a copy, so later changes by the caller show here.
        items=newItems;
        // la lista scade tra 48 ore
        Calendar c = Calendar.getInstance();
        // Expiry is 48 hours from now: set on Monday at 10:00, it expires Wednesday at 10:00.
        c.add(Calendar.HOUR, 48);
        clubListCacheExp=c;

        // Items and expiry are already replaced even when the save fails and this returns false.
        return  saveToFile(context);

    }
    // serve alle interfacce
    public List<soapClubSummary> getItems()
    {
            return items;
    }

    public boolean saveToFile(Context context)
    {

        //saved to "/data/data/PACKAGE_NAME/files/filename.ext" (internal storage)
        boolean willReturn=false;
        // MODE_PRIVATE replaces any earlier file with the same name.
        try (FileOutputStream fos = context.openFileOutput(objFilename, Context.MODE_PRIVATE))
        {
            ObjectOutputStream os = new ObjectOutputStream(fos);

            os.writeObject(this);
            os.close();
            willReturn=true;
        }
        catch (Exception e)
        {
            // non serve perchè ho false
        }

        if (willReturn)
            return true;
        else
            return false;
    }

    public static clubsList loadFromFile(Context context)
    {
        // On any failure, such as a missing file or a serialVersionUID mismatch, an empty new list
        // is returned.
        clubsList willReturn=new clubsList();
        try (FileInputStream fis = context.openFileInput(objFilename))
        {
            ObjectInputStream is = new ObjectInputStream(fis);
            willReturn = (clubsList) is.readObject();
            is.close();
        }
        catch (Exception e)
        {
            // in caso di errore resta la lista vuota
        }


        return willReturn;
    }

    public int findClubPosition(String clubId)
    {
        // Returns the first match, or -1 when none matches or when items, ClubId or clubId is
        // null.
        int willReturn=-1;
            try
            {
                //controllo posizione nella lista del club attuale
                for(int i=0;i<items.size();i++)
                {
                    //trovato il club!
                    if(items.get(i).ClubId.contentEquals(clubId))
                    {
                        willReturn=i;
                        break;
                    }
                }
            }
            catch (Exception e)
            {
            }
        return willReturn;
    }


}
