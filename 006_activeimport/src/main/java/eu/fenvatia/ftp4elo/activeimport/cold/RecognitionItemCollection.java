/*
 * List of recognition items tied to the container that owns it; the single-argument add points
 * each item back to this collection, whereas add(int, E) and addAll bypass it.
 */
package eu.fenvatia.ftp4elo.activeimport.cold;

import java.util.ArrayList;

public class RecognitionItemCollection extends ArrayList<RecognitionItem>
{
    private RecognitionContainer parentItem;

    public RecognitionItemCollection(RecognitionContainer parentItem)
    {
        this.parentItem = parentItem;
    }
    
    @Override
    public boolean add(RecognitionItem e)
    {
        boolean ret = super.add(e);
        
        e.setParentCollection(this);
        
        return ret;
    }

    public RecognitionContainer getParentItem()
    {
        return parentItem;
    }
}
