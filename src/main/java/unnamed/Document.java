/*
 * Holds one loaded page: header fields read by load, a tree of child elements, the focusable
 * controls registered by InputCallback, and the FrameSource images that back ImageItems. Elements
 * are told apart by flag bits: top-level 0x80 elements act as Regions whose children are form
 * fields, 0x04 elements as Containers that can be painted and take focus, and 0x08 children as
 * ImageItems. paintFrames fills the background and draws containers, and paintVisible then draws
 * the images. Pointer movement goes through handlePointer and moveFocus, which change
 * focusedControl, tell each control sharing its group id, and record outlines in focusHistory.
 * writeState, writeLogin and writeImageIds serialize field values, credentials and image ids, and
 * readImages fills the image sources that attachImage registered.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import evdenix.EvdeNix;

public final class Document extends ItemList
{
    /**
     * Page size from the header; load reads both as shorts, so values above 32767 come back
     * negative.
     */
    public int     width, height;      
    public String  url;
    public String  login;
    public String  title;
    public FeedList feeds;
    
    public int      selectedIndex= -1;
    /**
     * Stays -1 until load reads the page id from the stream.
     */
    public int      pageId= -1;
    
    /**
     * Bit 0x01 of the header flags byte read by load.
     */
    public boolean  secure= false;
    
    public ObjectLayer dataStore;
    /**
     * When non-null, handleAuthAction looks up a control's command here by controlId instead of
     * using its label.
     */
    public ObjectLayer variableStore;
    public ObjectLayer cookieStore;
    
    /**
     * Created on the first addControl (InputCallback constructors call it) and emptied but not
     * dropped by destroy; notifyFocus, resetRadioGroup and containsId iterate it.
     */
    public Vector   controls;

    /**
     * Set by moveFocus, cleared by clear and destroy; handleInput forwards events to it.
     */
    public Selectable focusedControl;
    /**
     * Outline rectangles of the controls in the focused group; emptied each time focus moves and
     * filled again by notifyFocus.
     */
    public RegionOutline focusHistory;

    public Caret   canvas;
    
    public boolean fullScreen = false;
    
    /**
     * FrameSource entries in attach order; created lazily by findImageById, which attachImage
     * calls before adding, and dropped by destroy.
     */
    private Vector images;
    
    public Document(Caret canvas)
    {
        this.canvas = canvas;
        this.focusHistory = new RegionOutline();
    }
    
    /**
     * Saves the current clip, limits painting to the given area, paints the images of every
     * top-level child through paintChildren, then restores the clip. Any exception during painting
     * is swallowed, so the clip and active flag are still restored afterwards.
     */
    public final void paintVisible(ScaledGraphics graphics, int x, int y, 
                                   int w, int h, boolean dirty)
    {
        // active is false for the whole paint and set back to true only after the clip has been
        // restored.
        graphics.active= false;

        int clx = graphics.getClipX()
        ,   cly = graphics.getClipY()
        ,   clw = graphics.getClipWidth()
        ,   clh = graphics.getClipHeight();

        graphics.visible = true;
        graphics.setClip(x,y,w,h);

        // first paint background images
        try {
            Element g = getFirstChild();
            while ( g != null ) {
                paintChildren(g,graphics,x,y,w,h,dirty);
                g = g.getNext();
            }
        }
        catch (Exception e) {}
        graphics.setClip(clx,cly,clw,clh);
        graphics.active= true;
    }

    /**
     * Looks only at direct children of parent; a child flagged 0x08 is treated as an ImageItem and
     * painted when the whole area is dirty or the image itself has pendingRedraw, and it
     * intersects the clip area.
     */
    private static void paintChildren(Element parent, ScaledGraphics g, 
                                      int cx, int cy, int cw, int ch, boolean dirty)
    {
        Element ob = parent.getFirstChild();
        while ( ob != null ) {
            if ( (ob.getFlags() & 0x08) == 0x08 ) {
                if ( dirty || ((ImageItem)ob).pendingRedraw ) {
                    ImageItem img= (ImageItem) ob;
                    if ( img.intersects(cx,cy,cw,ch) )
                        img.paint(g);
                }
            }
            ob = ob.getNext();
        }
    }
    
    /**
     * Fills the area with a fixed background colour and then paints each top-level 0x04 container
     * that intersects it. The clip is left set to the given area, and exceptions end painting
     * silently.
     */
    public final void paintFrames(ScaledGraphics g, int cx, int cy, int cw, int ch)
    {
        try {
            g.setFont(AppContext.getInstance().getFont(0));
            g.setClip(cx,cy,cw,ch);

            g.setColor(0xCBCBEF);
            g.fillRect(cx,cy,cw,ch);
            
            Element ob = getFirstChild();
            while ( ob != null ) {
                if ((ob.getFlags() & 0x04) == 0x04) {
                    Container f= (Container) ob;
                    if (f.intersects(cx,cy,cw,ch))
                        f.paint(g);
                }
                ob = ob.getNext();
            }
            
        } catch (Exception e) {
        }
    }

    /**
     * Header layout, in order: int page id, UTF title, short width, short height, UTF url, UTF
     * login, one flags byte. Fields read before an EOFException keep their new values.
     */
    public final void load(DataInputStream dis) throws EOFException, IOException
    {
        pageId = dis.readInt();

        title= dis.readUTF();

        width = dis.readShort();
        height = dis.readShort();
        url = dis.readUTF();
        login = dis.readUTF();

        byte  b = dis.readByte();

        // Flag bits are independent: a byte of 0x03 sets both secure and fullScreen, while 0x02
        // sets fullScreen only.
        this.secure   = (b & 0x01) != 0;
        this.fullScreen = (b & 0x02) != 0;
    }
    
    /**
     * Releases the page: drops focus and canvas, empties the control list, calls destroy on
     * elements, and clears every image cache before discarding the list.
     */
    public final void destroy()
    {
        focusedControl= null;
        canvas= null;
        
        if ( controls != null )
            controls.removeAllElements();
        
        // Starts at getFirstDescendant and walks backwards with getPrevious, calling destroy on
        // each element reached.
        Element g = getFirstDescendant();
        while ( g != null ) {
            g.destroy();
            g = g.getPrevious();
        }
        
        if ( images != null ) {
            Enumeration i = images.elements();
            while ( i.hasMoreElements() ) {
                FrameSource src = (FrameSource)i.nextElement();
                src.clearCache();
            }
            images.removeAllElements();
            images= null;
        }
    }
    
    /**
     * Tells the focused control's group that focus is lost before forgetting it, so focusLost runs
     * while focusedControl is still known.
     */
    public final void clear()
    {
        if ( focusedControl != null )
            notifyFocus(focusedControl,false);

        focusHistory.clear();
        focusedControl= null;
    }
    
    /**
     * Turns the point into a size-by-size square centred on it, then returns the first field, in
     * tree order, inside a 0x80 region whose contains accepts the square, that carries every bit
     * of type and intersects the square. Example: x=100, y=50, size=10 gives the square
     * (95,45,10,10). Returns null when nothing matches.
     */
    public final Container findControlAt(int x, int y, int size, short type)
    {
        x-= size / 2;
        y-= size / 2;
        int r= size;
        
        Element cursor= getFirstChild();
        while ( cursor != null )
        {
            if ( (cursor.getFlags()&0x80) == 0x80)
            {
                Region f= (Region)cursor;
                if ( f.contains(x,y,r,r) )
                {
                    Element field= cursor.getFirstChild();
                    while (field != null)
                    {
                        // A field passes when it has all bits of type, or when type is -1, which
                        // matches any field. Example: type 0x40 accepts a field with flags 0x60
                        // and rejects one with 0x20.
                        if ( (field.getFlags()&type) != type && type != -1) 
                        {
                            field= field.getNext();
                            continue;
                        }

                        Container b= (Container) field;
                        if ( b.intersects(x,y,r,r) ) 
                            return b;

                        field= field.getNext();
                    }
                }
            }
            cursor = cursor.getNext();
        }
        return null;            
    }
    
    /**
     * Collects every matching field that intersects the rectangle and lies fully inside it
     * vertically, from regions whose contains accepts the rectangle. Returns an empty Vector when
     * nothing matches.
     */
    public final Vector findControlsIn(int x, int y, int w, int h, short type)
    {
        Vector buttons= new Vector();
        
        boolean found= false;
        
        Element cursor= getFirstChild();
        while ( cursor != null )
        {
            if ( (cursor.getFlags()&0x80) == 0x80 && ((Region)cursor).contains(x,y,w,h) )
            {
                Element field= cursor.getFirstChild();
                while (field != null)
                {
                    if ( (field.getFlags()&type) != type && type != -1) {
                        field= field.getNext();
                        continue;
                    }
                    Container b= (Container) field;
                    if ( b.intersects(x,y,w,h) ) {
                        Rect item= (Rect) field;
                        // Keeps only fields whose top is at or below y and whose bottom is at or
                        // above y+h: with y=100 and h=50, a field at y=110 of height 20 is kept,
                        // while one at y=90 is skipped.
                        if ( y > item.getY() || y+h < item.getY()+item.getHeight() ) {
                            field= field.getNext();
                            continue;
                        }

                        buttons.addElement(field);
                        found= true;
                    }
                    field= field.getNext();
                }
            }
            else if ( found )
                return buttons;
            cursor = cursor.getNext();
        }
        return buttons;
    }
    
    /**
     * Tries the container that owns the focused control first, then every other top-level 0x04
     * container in order, and stops at the first moveFocus that reports a target. (x,y) is the
     * reference point, (rx,ry,rw,rh) the search area and dir the direction; primary is passed on
     * as force. Returns false when no container offers a new target.
     */
    public final boolean handlePointer(int x, int y, int rx, int ry, int rw, int rh, 
                                       boolean  primary, byte dir)
    {
        ItemList     f    = null;
        Container    current = null;
        
        if ( focusedControl != null ) {            
            // registry is the list that owns the focused element; it is only used as a Container
            // when it carries flag 0x04.
            f= ((Element)focusedControl).registry; // owner (form)            
            if ( (f.getFlags()&0x04) == 0x04 ) {
                current= (Container)f;
                if ( moveFocus(current,x,y,rx,ry,rw,rh,primary,dir) ) return true;
            }
        }

        Element cursor= getFirstChild();
        while ( cursor != null )
        {
            // no need to process the current one  
            if ((cursor.getFlags() & 0x04) == 0x04 && cursor != current
                && moveFocus((Container)cursor,x,y,rx,ry,rw,rh,primary,dir))
                return true;
            cursor = cursor.getNext();
        }
        
        return false;
    }
    
    /**
     * Asks the container for the nearest target when it intersects the search area. A target
     * counts only if it is non-null and differs from the current focus. When force is false the
     * method returns true as soon as such a target exists and leaves focus unchanged. Otherwise
     * the old group gets focusLost, Util.findFocusTarget may replace the new control with a linked
     * one, and the new group gets focusGained.
     */
    private boolean moveFocus(Container next, int x, int y, 
                              int rx, int ry, int rw, int rh, boolean force, byte dir)
    {
        boolean moved=false;
        
        Selectable nft= focusedControl;
        Selectable ff= focusedControl;
        
        if (next.intersects(rx,ry,rw,rh) )
        {
            nft= next.findNearestTarget(x,y,rx,ry,rw,rh,dir);
            moved= ( nft != null && focusedControl != nft ); 
            if ( moved && !force)
                return true;
            
            if ( nft != null )
                ff= nft;
        }
        
        // move focus only if detected            
        if (moved)
        {                    
            // Cleared before notifyFocus so that focusHistory then holds only the outlines of the
            // newly focused group.
            focusHistory.clear();   
            
            ff= focusedControl;                    
            focusedControl= nft;

            if ( ff != focusedControl )
            {
                if ( ff != null )
                    notifyFocus(ff,false);

                Rect link;
                // If the chosen control has a focus target, that target takes focus in its place
                // and is the one notified.
                if ( (link=Util.findFocusTarget((Rect)focusedControl)) != null )
                    focusedControl=(Selectable)link;
                
                if ( focusedControl != null )
                {
                    notifyFocus(focusedControl,true);                            
                }
            }
            
            return true;
        }
        return false;
    }
    
    /**
     * Returns false when nothing has focus; otherwise returns whatever the focused control's own
     * handleInput returns.
     */
    public final boolean handleInput(int x, int y, boolean full, int type) 
    {
        boolean moved= false;
        
        if ( focusedControl != null )
            moved= focusedControl.handleInput(x,y,full,type);
        return moved;
    } 
    
    /**
     * Creates the list with room for four on first use; the same control can be added more than
     * once.
     */
    public final void addControl(Selectable element)
    {
        if ( controls == null ) controls= new Vector(4);        
        controls.addElement(element);
    }

    /**
     * Does nothing if no control was ever added; otherwise removes only the first occurrence.
     */
    public final void removeControl(Selectable element)
    {
        if ( controls == null ) return;        
        controls.removeElement(element);
    }
    
    /**
     * Each control whose getGroup equals the given control's group gets focusGained or focusLost.
     * On gain, and only if the given control has a focus outline, each such control's bounds are
     * added to focusHistory; this relies on every registered control also being a Rect.
     */
    private void notifyFocus(Selectable inputField, boolean focused)
    {
        for (int n=0; n < controls.size(); n++) {        
            Selectable inp = (Selectable)controls.elementAt(n);
            
            if ( inp.getGroup() != inputField.getGroup() )
                continue;
            
            if ( focused ) {                
                inp.focusGained();
                if ( inputField.hasFocusOutline() ) {
                    Rect mi= (Rect)controls.elementAt(n);
                    focusHistory.addRect(mi.getX(),mi.getY(),
                                         mi.getWidth(),mi.getHeight());
                }
            }
            else // lost focus
                inp.focusLost();
        }
    }
    
    /**
     * Writes the number of saved fields first, then each field's entry in the same tree order, so
     * a reader can loop by the count. Each entry is whatever InputCallback.writeValue writes: an
     * int id and a UTF string.
     */
    public final void writeState(DataOutputStream stream) throws IOException
    {        
        try {
            int items = countSavedControls();
            stream.writeInt(items);
            
            if ( items > 0 ) {

                Element grp= getFirstChild();
                while ( grp != null )
                {
                    if ( (grp.getFlags()&0x80) == 0x80)
                    {
                        Element field= grp.getFirstChild();
                        while (field != null)
                        {
                            if ( field.isMarked() ) {
                                // Every marked field inside a 0x80 region is assumed to be an
                                // InputCallback; any other class would raise a ClassCastException
                                // here.
                                InputCallback b= (InputCallback) field;
                                if (b.isPersistable())
                                    b.writeValue(stream);
                            }
                            field= field.getNext();
                        }
                    }
                    grp = grp.getNext();
                }
            }
            
        } catch (IOException ie) 
        {
            throw ie;
        }
    }
    
    /**
     * Walks the tree the same way writeState does and applies the same isMarked and isPersistable
     * tests; the two must stay in step or the count will not match the entries written.
     */
    private int countSavedControls()
    {
        int items= 0;
        
        Element grp= getFirstChild();
        while ( grp != null )
        {
            if ( (grp.getFlags()&0x80) == 0x80)
            {
                Element field= grp.getFirstChild();
                while (field != null)
                {
                    if ( field.isMarked() ) 
                    {
                        InputCallback b= (InputCallback) field;
                        if (b.isPersistable())
                            items++;
                    }
                    field= field.getNext();
                }
            }
            grp = grp.getNext();
        }
        return items;
    }
    
    /**
     * The high 16 bits of a group id name the radio set and the low bits name the member. Every
     * other control in the same set with flag 0x40 is set to "0". Example: group 0x00030002 gives
     * mask 0x00030000, so control 0x00030001 is reset while 0x00040001 is left alone.
     */
    public final void resetRadioGroup(int group)
    {
        int groupMask= group & ~0xFFFF; // 0xFFFF0000
        for (int n=0; n < controls.size(); n++) {
            Selectable button= (Selectable)controls.elementAt(n);
            
            if ( button.getGroup() == group ) // the currently selected one
                continue;
            if ( (button.getGroup() & ~0xFFFF) != groupMask ) 
                continue;
            int f= ((Container)button).getFlags();   
            if ( (f & 0x40) != 0x40 )
                continue;
            
            InputCallback bt= (InputCallback) button;
            // Goes through setValue, so a validator can refuse the change, and a real change marks
            // the button dirty and repaints it.
            bt.setValue("0");
        }
    }
    
    /**
     * True only if some control with exactly this group id lacks flag 0x40. InputCallback
     * constructors add 0x60, which includes 0x40, so such controls are skipped here unless that
     * flag is cleared later.
     */
    public final boolean containsId(int controlId)
    {
        for (int n=0; n < controls.size(); n++) {
            Selectable button= (Selectable)controls.elementAt(n);
            
            if ( button.getGroup() == controlId )
            {
                int f = ((Container)button).getFlags(); 
                if ( (f & 0x40) == 0x40 )
                {
                    continue;
                }
                return true;
            }
        }
        return false;
    }
    
    /**
     * Links the ImageItem to the FrameSource with its id, reusing in order: this page's source,
     * then the first source any screen tab returns from findRenderable, then a new empty source. A
     * source found in a tab is also appended to this page's list, so readImages and writeImageIds
     * see it.
     */
    public final void attachImage(ImageItem image)
    {
        FrameSource source= findImageById(image.itemId);
        if ( source == null )
        {
            TabScreen screen= AppContext.getInstance().getScreen();
            for (int n=0; n < screen.tabs.length; n++) {
                source= screen.tabs[n].findRenderable(image.itemId);
                if ( source != null )
                    break;
            }
            
            if ( source == null )
                source= new FrameSource(image.itemId);
            
            // images is non-null here because findImageById above creates the list.
            images.addElement(source);
        } 
        image.frameSource= source;
    }
    
    /**
     * Linear search that returns the first source with the id, or null when there is none; it also
     * creates the image list if needed.
     */
    public final FrameSource findImageById(int id)
    {
        if ( images == null )
            images= new Vector();
        
        FrameSource source= null;
        for (Enumeration e= images.elements(); e.hasMoreElements();) {
            source= (FrameSource) e.nextElement();
            if ( source.id == id ) 
                return source;
        }
        return null;
    }
    
    /**
     * Adds up width*height of every cached image. Above 100,000 pixels (two 320x240 images give
     * 153,600) every cache is cleared even when flush is false. Returns the total counted before
     * any clearing, or 0 when no list exists.
     */
    public final int imageMemory(boolean flush)
    {
        FrameSource source= null;        

        int  total= 0;
        
        if ( images == null )
            return 0;
        
        for (Enumeration e= images.elements(); e.hasMoreElements();) {
            source= (FrameSource) e.nextElement();
            if ( source.image != null )
                total+= source.image.getWidth()*source.image.getHeight();
        }
        
        if ( total > (100*1000) )
            flush= true;
        
        if ( flush ) {
            for (Enumeration e= images.elements(); e.hasMoreElements();) {
                source= (FrameSource) e.nextElement();
                source.clearCache();
            }
        }
        
        return total;
    }
    
    /**
     * After an int byte count, records repeat while the count is not reached: int id, int length,
     * short pad (counted as 10 bytes), the image bytes, and, only for a known id with length above
     * zero, an int padding length followed by that many bytes. Unknown ids or zero length have
     * their bytes skipped. Example: total 30 and one unknown record of length 20 gives read = 10 +
     * 20 = 30, and the loop ends.
     */
    public final void readImages(DataInputStream stream)  
        throws EOFException, IOException 
    {
        byte[] buf= null;
        byte[] padding= null;
        
        int total = stream.readInt();
        int len = 0, read = 0;
        int offs = 0;

        int id, n, plen;
        short pad;
        
        FrameSource source;
        
        try {
            for (;read < total;) {

                id = stream.readInt();
                len = stream.readInt();
                pad = stream.readShort();
                read += 10;

                source= findImageById(id);
                buf= null;
                padding= null;
                
                if (source != null && len > 0) {
                    source.pad= pad;
                    
                    // If the allocation fails, memory collection is asked to free twice the length
                    // and the allocation is retried once; a second failure falls to the outer
                    // OutOfMemoryError handler.
                    try
                    {buf = new byte [len];}
                    catch ( OutOfMemoryError error ) {
                        EvdeNix.instance().collectMemory(len*2);
                        buf = new byte [len];
                    }

                    // read image
                    for (offs = n = 0; (offs < len)
                            && ((n = stream.read(buf, offs, len - offs)) != -1); offs += n);

                    // read padding data
                    plen = stream.readInt();
                    if (plen > 0)
                    {
                        try
                        {padding = new byte [plen];}
                        catch ( OutOfMemoryError error ) {
                            EvdeNix.instance().collectMemory(plen*2);
                            padding = new byte [plen];
                        }

                        for (offs = n = 0; (offs < plen)
                                && ((n = stream.read(padding, offs, plen
                                        - offs)) != -1); offs += n);

                        read += plen;
                    }
                } else {                
                    stream.skipBytes(len);
                }
                read += len;
                
                // A known source also receives the data when the length was zero; buf and padding
                // are then null.
                if ( source != null ) {
                    AppContext.getInstance().getScreen().flush();                        
                    source.setData(buf,padding);
                }
            }

        }
        catch ( OutOfMemoryError r ) {
            // Running out of memory ends the whole read after a fixed collection request; any
            // other exception also ends it silently. The caret repaints in both cases.
            EvdeNix.instance().collectMemory(10*1024*4);
        }
        catch ( Exception e )
        {
        }
        
        AppContext.getInstance().caret.repaint();
    }
    
    /**
     * Writes the image count and then each id in list order; writes just 0 when the list was never
     * created.
     */
    public final void writeImageIds(DataOutputStream stream) throws IOException
    {     
        if ( images == null ) {
            stream.writeInt(0); // no images
            return;
        }
        
        stream.writeInt(images.size());
        for (int n=0; n < images.size(); n++) {
            FrameSource source= (FrameSource) images.elementAt(n);
            stream.writeInt(source.id);
        }
    }
    
    /**
     * Splits login at its first '@': "user@host" gives id "user" and mailhost "host". A login
     * without '@' makes indexOf return -1 and substring throws. Then the fixed port 80 is written,
     * followed by the username and password taken from the persistable 0x40 fields.
     */
    public final void writeLogin(DataOutputStream stream) throws IOException
    {
        int pos = login.indexOf("@");
        String id = login.substring(0, pos);
        String mailhost = login.substring(pos + 1);

        stream.writeUTF(id);
        stream.writeUTF(mailhost);
        stream.writeShort(80); // port

        String username="";
        String password="";
        
        Element grp= getFirstChild();
        while ( grp != null )
        {
            if ( (grp.getFlags()&0x80) == 0x80)
            {
                Element field= grp.getFirstChild();
                while ( field != null )
                {
                    if ( (field.getFlags() & 0x40) != 0x40 )
                    {
                        field= field.getNext();
                        continue;
                    }
                    InputCallback b= (InputCallback) field;
                    // Persistable text fields fill the username and password fields fill the
                    // password; if several qualify, the last in tree order wins, and both stay ""
                    // when none do.
                    if ( b.isPersistable() && b.kind == InputCallback.KIND_TEXT )
                    {
                        username= b.value;
                    } else
                        if ( b.isPersistable() && b.kind == InputCallback.KIND_PASSWORD)
                    {
                        password= b.value;
                    } 
                    field= field.getNext();
                }
            }            
            grp= grp.getNext();
        }
        stream.writeUTF(username);
        stream.writeUTF(password);
    }

    /**
     * False for a null url; otherwise checks only the scheme prefix.
     */
    public final boolean isMessageUrl() 
    {
        return url != null && (url.startsWith("msg://") || url.startsWith("auth://"));
    }

    // /////////////////////////////////////////////////////////////////////////

    public final static class InputCallback 
        extends Rect implements Selectable
    {
        /**
         * Comes from Util.nextControlId in configure or from the stream in load, and doubles as
         * the group id returned by getGroup, so radio buttons of one set share its high 16 bits.
         */
        public int controlId;
        /**
         * One of the KIND_ constants; it decides how paint draws the control and what handleInput
         * does with a hit.
         */
        public byte  kind;

        /**
         * Checkbox and radio kinds keep '1' or '0' as the first character, so paint and
         * handleInput need it to be non-empty; other kinds keep plain text.
         */
        public String value;
        public String label;
        /**
         * Set whenever the value changes; isPersistable returns it, and that decides whether
         * writeState saves the field.
         */
        public boolean dirty;

        public Document page;
        /**
         * When set, setValue asks it to approve each new value, and an authenticate hit only
         * repaints instead of running the command.
         */
        public LinkItem.NavigationScreen validator = null;

        // choice options
        public short optionIndex = 0;
        public String[] options = null;
        public byte mode= MODE_MENU;

        public final static byte MODE_MENU = 0;
        public final static byte MODE_DELEGATE = 1; // delegates option

        public static final byte KIND_TEXT = 0;
        public static final byte KIND_PASSWORD = 1;
        public static final byte KIND_TEXTFIELD = 2;
        public static final byte KIND_CHECKBOX = 3;
        public static final byte KIND_RADIO = 4;
        public static final byte KIND_RELOAD = 5;
        public static final byte KIND_BUTTON = 6;
        public static final byte KIND_REWIND = 7;
        public static final byte KIND_CUSTOM = 8;
        public static final byte KIND_CHOICE = 9;
        public static final byte KIND_SEND_URL = 13;
        public static final byte KIND_AUTHENTICATE = 14;
        public static final byte KIND_URL = 15;

        /**
         * Shared by all instances and non-null only while setOptionIndex sends its delegate
         * request, so that other controls with the same id are left out of that request.
         */
        private static InputCallback activeControl= null;

        /**
         * Does not register with a page and leaves page null.
         */
        public InputCallback()
        {
            this.addFlags(96);
        }

        /**
         * Registers with the page first, so the control is already in the page's list when its
         * fields are set.
         */
        public InputCallback(Document page)
        {
            page.addControl(this);

            this.addFlags(96);
            this.page = page;
        }

        /**
         * Coordinates are cast to short, so values beyond the short range wrap.
         */
        public InputCallback(Document page, int x, int y, int w, int h, 
                             byte kind, String val, String label)
        {
            this.configure(page,(short)x,(short)y,(short)w,(short)h,kind,val,label);
        }

        /**
         * Choice control: KIND_CHOICE with an empty value and label; the options array is kept as
         * given, not copied.
         */
        public InputCallback(Document page, int x, int y, int w, int h, 
                             String []options)
        {
            this.configure(page,(short)x,(short)y,(short)w,(short)h,
                           KIND_CHOICE,"","");
            this.options= options;
        }

        /**
         * Registers with the page and takes a fresh control id, so each control built this way
         * gets its own group unless load overwrites the id.
         */
        private void configure(Document page, short x, short y, short w, short h, 
                               byte kind, String val, String label)
        {
            page.addControl(this);

            this.page = page;
            this.setX ( x );
            this.setY ( y );
            this.setWidth (w);
            this.setHeight (h );
            this.kind = kind;
            this.value = val;

            this.addFlags(96);

            this.label = label;
            this.controlId = Util.nextControlId();
        }

        /**
         * Picks the drawing by kind; KIND_CUSTOM and any unlisted kind draw nothing.
         */
        public final void paint(ScaledGraphics g)
        {
            switch (kind) {
            case KIND_TEXT:
            case KIND_PASSWORD:
            case KIND_TEXTFIELD:
            case KIND_SEND_URL:
            case KIND_URL:
                paintValue(g, value);
                break;
            case KIND_CHECKBOX:
                paintCheckbox(g);
                break;
            case KIND_RADIO:
                paintRadio(g);
                break;
            case KIND_RELOAD:
            case KIND_BUTTON:
            case KIND_REWIND:
            case KIND_AUTHENTICATE:
                paintButton(g);
                break;
            case KIND_CHOICE:
                paintMenuArrow(g);
                break;
            }
        }

        /**
         * Draws the selected option's text and then a square arrow box at the right edge. Example:
         * x=10, y=20, w=100, h=20 gives h=18 and y=22, a 16x16 box at (93,23), and a triangle
         * through (96,28), (101,34) and (106,28).
         */
        private void paintMenuArrow(ScaledGraphics g)
        {
            short x = this.getX();
            int y = this.getY();
            short w = this.getWidth();
            int h = this.getHeight();

            paintValue(g, options[optionIndex]);

            h -= 2;
            y += 2;

            int boxy = y + 1;
            int boxh = h - 2;
            int boxx = x + w - boxh - 1;
            int boxw = boxh;

            Util.fillBox(g, boxx, boxy, boxw, boxh, 2);

            g.setColor(0x2F657C);
            // inverted triangle
            g.fillTriangle(boxx + 3, boxy + boxh / 2 - 3, boxx + boxw / 2,
                    boxy + boxh / 2 + 3, boxx + boxw - 3, boxy + boxh / 2 - 3);
        }

        /**
         * The background is always drawn; an empty value stops there. A password is shown as one
         * '*' per character, so its length is still visible.
         */
        private void paintValue(ScaledGraphics g, String value)        
        {
            Util.drawBackground(g,this.getX(),this.getY(),this.getWidth(),
                                     this.getHeight());

            if ( value.length() == 0 ) 
                return;

            g.setColor(0);
            g.setFont(AppContext.getInstance().getFont(0));

            String str= value;
            
            if ( kind == KIND_PASSWORD )
            {
                str= new String();
                for (int n=0; n < value.length(); n++)
                    str+='*';
            }
                        
            paintTextLines(g,str);            
        }

        /**
         * Draws a black frame with a grey shade on the bottom and right, a light fill, and a solid
         * inner square when the first character of value is '1'.
         */
        private void paintCheckbox(ScaledGraphics g)
        {            
            short x = this.getX();
            short y = this.getY();
            short w = this.getWidth();
            short h = this.getHeight();

            g.setColor(0);
            g.drawRect(x, y, w, h); // black border

            // down-right shade
            g.setColor(0xAFAFAF);
            g.drawLine(x + 1, y + h - 1, x + w - 1, y + h - 1);
            g.drawLine(x + w - 1, y + 1, x + w - 1, y + h - 1);

            g.setColor(0xEAEAF5);
            g.fillRect(x + 2, y + 2, w - 4, h - 4);

            if (value.charAt(0) == '1') // selected                
            {
                g.setColor(0x2F657C);
                g.fillRect(x + 3, y + 3, w - 6, h - 6);
            }            
        }

        /**
         * Diameter is the smaller of width and height; a selected radio gets a filled dot inset by
         * 4 pixels on each side.
         */
        private void paintRadio(ScaledGraphics g)
        {
            short x= this.getX();
            short y= this.getY();
            short w= this.getWidth();
            short h= this.getHeight();
            
            g.setColor(0xB0B0FF);
            short size= (w < h) ? w : h;
            
            g.fillArc(x,y,size,size,0,360);
            
            g.setColor(0x808088);
            g.drawArc(x+1,y+1,size-1,size-1,0,360);

            if ( value.charAt(0) == '1' ) { // selected                
                g.setColor(0x2F657C);
                g.fillArc(x+4,y+4,size-8,size-8,0,360);                
            }
        }
        
        /**
         * Bevelled button: light top and left edges, two dark lines on the bottom and right, a
         * grey fill, and the value as its text.
         */
        private void paintButton(ScaledGraphics g)
        {
            short x = this.getX();
            short y = this.getY();
            short w = this.getWidth();
            short h = this.getHeight();

            g.setColor(0xEAEAF5);
            g.drawLine(x, y, x + w, y); // light up-left shade
            g.drawLine(x, y, x, y + h);

            // dark down-right shade
            g.setColor(0x6F6F6F);
            g.drawLine(x, y + h, x + w, y + h);
            g.drawLine(x + w, y, x + w, y + h);

            g.drawLine(x + 1, y + h - 1, x + w - 1, y + h - 1);
            g.drawLine(x + w - 1, y + 1, x + w - 1, y + h - 1);

            g.setColor(0xCACACA);
            g.fillRect(x + 2, y + 2, w - 3, h - 3);
            
            // black letters
            g.setColor(0);
            g.setFont(AppContext.getInstance().getFont(0));                 

            paintTextLines(g,value);                 
        }

        /**
         * Narrows the clip to the part of the control inside the current clip and restores it at
         * the end. Example: control x=10, w=100 with clip x=0, w=50 gives a clip from 10 to 50, 40
         * wide. Scaled graphics use Util.drawText; otherwise a control taller than two text lines
         * gets wrapped lines, and a shorter one gets a single line.
         */
        private void paintTextLines(ScaledGraphics g, String value)
        {
            short x= this.getX();
            int y= this.getY();
            short w= this.getWidth();
            int h= this.getHeight();
            
            int clx = g.getClipX();
            int cly = g.getClipY();
            int clw = g.getClipWidth();
            int clh = g.getClipHeight();

            int xx= (x>clx) ? x : clx;
            int yy= (y>cly) ? y : cly;
            
            int ww= (x+w<clx+clw) ? (x+w) : (clx+clw);
            int hh= (y+h<cly+clh) ? (y+h) : (cly+clh);
            
            Font f= AppContext.getInstance().getFont(0);

            g.setClip(xx,yy,ww-xx,hh-yy);
                    
            // vertically centered text position
            int ty= y + (h-f.getHeight())/2-1;
            
            if ( g.isScaled() ) {                
                Util.drawText(g,value,x+4,ty,
                               f.stringWidth(value),f.getBaselinePosition());                
            } else {
                int ch= f.getHeight();

                if (h > 2*ch) {
                    Vector lines= Util.wrapText(value,f,w,true);
                    int line=0;

                    while (line < lines.size()) {
                        if ( y > y+h )
                            break;
                        String str= (String) lines.elementAt(line++);
                        g.drawString(str,x+4,y,Graphics.LEFT|Graphics.TOP);
                        y+=ch;
                    }
                }
                else
                {
                    String str= value;
                    short offset;
                    // When this field has focus and its text is too wide, leading characters are
                    // dropped so that the end of the text, where typing happens, stays visible.
                    if (this == AppContext.getInstance().caret.document.focusedControl)
                    {
                        if ( isTextInput() && !fitsInWidth() )
                        {                            
                            offset= Util.textOffsetFor(str,f,w-10);                            
                            if ( offset > 0 )
                                str= str.substring(offset,str.length());
                        }
                    }
                    g.drawString(str, x + 4, ty, Graphics.TOP| Graphics.LEFT );                    
                }                
            }
            g.setClip(clx,cly,clw,clh);                    
        }

        // //////////////////////////////////////

        public final void load(DataInputStream stream)
            throws EOFException, IOException 
        {
            // The first int of a control record is read and discarded.
            stream.readInt();

            controlId = stream.readInt();

            // A control built as a choice keeps KIND_CHOICE and reads no kind byte, so the stream
            // for it must not contain one.
            if ( kind != KIND_CHOICE )
                kind = stream.readByte();

            this.setX ( stream.readShort() );
            this.setY ( stream.readShort() );

            this.setWidth (stream.readShort() );
            this.setHeight (stream.readShort() );

            if ( kind != InputCallback.KIND_CHOICE ) 
            {
                value = stream.readUTF();
                return;
            }

            // Choice records carry a short option count, one UTF string per option, a short
            // selected index and a mode byte instead of a value string.
            int itemCount = stream.readShort();
            options = new String [itemCount];
            for (int n=0; n < itemCount; n++) {
                options[n]= stream.readUTF();
            }
            optionIndex= stream.readShort();         
            mode= stream.readByte();

            // A delegating choice starts dirty, so its first state is written by writeState
            // without any change by the user.
            if ( mode == InputCallback.MODE_DELEGATE )
                dirty = true;
        }

        /**
         * Acts only when (x,y) falls inside the control's bounds. Buttons, checkboxes, radios and
         * choices handle the hit directly and return. Text kinds, and KIND_SEND_URL after clearing
         * its value, fall through to scroll the field into view and open an editor. Returns false
         * when the point misses.
         */
        public final boolean handleInput(int x, int y, boolean full, int type)
        {
            AppContext app= AppContext.getInstance();

            if (Util.hitTest(this.getX(),this.getY(),this.getWidth(),
                                  this.getHeight(),x,y))
            {
                switch (this.kind)
                {
                case KIND_TEXT:
                case KIND_PASSWORD:
                case KIND_TEXTFIELD:
                case KIND_URL:
                    break;
                case KIND_CHECKBOX:
                    // Toggles the first character between '0' and '1'; it returns true and marks
                    // the box dirty only when containsId finds no other control without flag 0x40
                    // sharing the id.
                    this.value = (value.charAt(0) == '0') ? "1" : "0";
                    app.caret.paintClipped(this.getX(), this.getY(), this.getWidth(), 
                            this.getHeight());
                    if ( !this.page.containsId(this.controlId) ) {
                        this.dirty = true;
                        return true;
                    }
                    return false;
                case KIND_RADIO:
                    // Selecting an unselected radio clears the other members of its set through
                    // resetRadioGroup; a hit on an already selected radio only repaints and
                    // returns true.
                    if (value.charAt(0) == '0') // unselected
                    {
                        this.value = "1";
                        this.page.resetRadioGroup(this.controlId);
                        app.caret.paintClipped(this.getX(), this.getY(), this.getWidth(),
                                this.getHeight());

                        if ( !this.page.containsId(this.controlId) ) {
                            this.dirty = true;
                            return true;
                        }
                        return false;
                    }
                    app.caret.paintClipped(this.getX(), this.getY(), this.getWidth(), 
                                        this.getHeight());
                    return true;
                case KIND_RELOAD:
                case KIND_REWIND:
                case KIND_CUSTOM:
                    // Marked dirty before the request is sent, so the page's field state sent with
                    // the item includes this control.
                    this.dirty = true;                    
                    (new NetworkRequest((byte) 0)).sendItem(controlId,app.getScreen().document);
                    return true;
                case KIND_CHOICE:
                    Util.setCurrent(EvdeNix.instance().getListBox(this));
                    return true;
                case KIND_SEND_URL:
                    this.value= "";
                    break;
                case KIND_AUTHENTICATE:
                    if ( validator != null ) {
                        app.caret.paintClipped(this.getX(), this.getY(), this.getWidth(), 
                                            this.getHeight());
                        return true;
                    }
                    this.handleAuthAction();
                    app.caret.paintClipped(this.getX(), this.getY(), this.getWidth(), 
                                        this.getHeight());
                    return true;
                default:
                    app.caret.paintClipped(this.getX(), this.getY(), this.getWidth(), 
                                        this.getHeight());
                    return true;
                }

                // text input: scroll the field into view and open the editor
                Caret view = app.caret;                    
                // Each test slides the cursor by the distance needed plus a 5-pixel margin: with
                // scrollX 100 and the field at x 80, the slide is 25.
                if ( this.getX() <= view.scrollX )
                    app.cursor.slide((byte) 2, view.scrollX - this.getX() + 5);
                else
                if ( this.getX()+this.getWidth() > view.scrollX+view.getWidthPx() )
                    app.cursor.slide((byte) 3, this.getX() - view.scrollX - 5);
                
                if ( this.getY() <= view.scrollY )
                    app.cursor.slide((byte) 0, view.scrollY - this.getY() + 5);                    
                
                // full opens the line edit screen; otherwise an inline editor is opened at the
                // field's position relative to the scroll, at most 5 pixels narrower than the view
                // and at least one font line high, but only if no line edit is already open.
                if ( full )
                    Util.setCurrent(EvdeNix.instance().getLineEdit(this));                   
                else
                if ( !Util.lineEditOpen )
                {
                    EditorScreen editor= new EditorScreen(this.getX()-view.scrollX,
                                                this.getY()-view.scrollY,
                                                Math.min(this.getWidth(),view.getWidthPx()-5),
                                                Math.max(app.getFont(0).getHeight(),
                                                         this.getHeight()+1),
                                                (byte) 2,
                                                this.value,
                                                -1);
                    // Links the editor back to this control.
                    editor.editorInfo= this;
                    
                    if ( this.kind == KIND_URL )
                        editor.predictor= EvdeNix.instance().getAutoUrl();

                    app.setEditor(editor);
                    app.cursor.hidden= true;
                }
                Util.repaintControl(this);
                return true;
            }
            return false;
        }

        /**
         * Text fields switch the cursor to hover and repaint only when their text is wider than
         * the field, because paintTextLines shows it differently while focused; other kinds always
         * repaint. Always returns false.
         */
        public final boolean focusGained()
        {
            if ( isTextInput() ) 
            {
                AppContext app= AppContext.getInstance();
                app.cursor.setHover(true,this);
                if ( !fitsInWidth() ) 
                    app.caret.paintClipped(this.getX(), this.getY(), 
                                         this.getWidth(), this.getHeight());
            } else
                Util.repaintControl(this);                              
            return false;         
        }

        /**
         * Mirrors focusGained: hover is turned off, and a field too narrow for its text is
         * repainted so that it shows its start again.
         */
        public final boolean focusLost()
        {
            if ( isTextInput() ) {
                AppContext app= AppContext.getInstance();

                app.cursor.setHover(false,this);
                if ( !fitsInWidth() ) 
                    app.caret.paintClipped(this.getX(), this.getY(), 
                                         this.getWidth(), this.getHeight());
                return false;
            }
            Util.repaintControl(this);
            return false;
        }

        public final int getGroup()
        {
            return controlId;
        }

        public final boolean hasFocusOutline()
        {
            return true;
        }

        /**
         * A validator can refuse the value silently. The comparison treats a null value correctly,
         * so only a real change repaints, sets dirty and, for KIND_SEND_URL, sends label followed
         * by value as a URL: label "find:" and value "abc" send "find:abc".
         */
        public final void setValue(String str)
        {
            if ( validator != null && !validator.validateField(this,str) )
                return;
            
            if ( str != value && (str == null || !str.equals(value)) )
            {    
                this.value= str;
                AppContext app= AppContext.getInstance();
                app.caret.paintClipped(this.getX(), this.getY(), this.getWidth(), this.getHeight());
                this.dirty= true;
                
                if ( kind == KIND_SEND_URL) 
                {
                    String url= this.label+this.value;
                    (new NetworkRequest((byte) 0)).sendUrl(url);
                }
                return;
            }
        }

        /**
         * A choice writes its id and the selected index as a decimal string (index 2 gives "2"),
         * unless a different instance with the same id is the active control; other kinds write
         * their id and value.
         */
        public final void writeValue(DataOutputStream stream) throws IOException
        {            
            if ( this.kind == KIND_CHOICE )
            {
                if ( activeControl == null || activeControl == this 
                     || activeControl.controlId != controlId) 
                {
                    stream.writeInt(controlId);
                    stream.writeUTF(new Integer(optionIndex).toString());
                } 
                return;
            }   
            stream.writeInt(controlId);
            stream.writeUTF(value);
        }

        /**
         * Same exclusion as writeValue, so writeState's count and its entries agree.
         */
        public final boolean isPersistable()
        {
            if ( this.kind == KIND_CHOICE )
            {
                if ( activeControl == null || activeControl == this
                     || activeControl.controlId != controlId) 
                    return dirty;
                return false;
            }  
            return dirty;
        }

        public final boolean isTextInput() 
        {
            if ( kind == KIND_SEND_URL ||
                 kind == KIND_TEXT     ||
                 kind == KIND_URL      ||
                 kind == KIND_TEXTFIELD ||
                 kind == KIND_PASSWORD
                )
                return true;
            return false;
        }
        
        /**
         * Width must be strictly smaller than the field's; null or empty text always fits.
         */
        private boolean fitsInWidth() 
        {
            if ( value == null || value.length() == 0 )
                return true; 
            Font   f = AppContext.getInstance().getFont(0);
            int tw= f.stringWidth(value);
            if ( tw < getWidth() )
                return true;
            return false;
        }

        /**
         * A password needs 4 plus the width of '*' times its length; other text needs 4 plus the
         * width of the part from the offset textOffsetFor returns for the field width less 10.
         * Needs a non-null value.
         */
        public final int getPreferredWidth()
        {
            Font   f = AppContext.getInstance().getFont(0);
            short offset= Util.textOffsetFor(value,f,getWidth()-10);
            
            if ( this.kind == KIND_PASSWORD )
            {                
                return 4+f.charWidth('*')*value.length();
            }            
            return 4 + f.stringWidth(value.substring(offset,value.length()));            
        }

        /**
         * Takes the command from variableStore by controlId when the page has one, otherwise from
         * the label, and returns false only when no command is found. Commands are matched by
         * prefix; unknown ones do nothing but still refresh the screen and return true.
         */
        private boolean handleAuthAction() 
        {
            AppContext app= AppContext.getInstance();
            Document frame= app.caret.document;
            
            String command= null;
            if ( frame.variableStore != null )
                command= frame.variableStore.getString(this.controlId);
            else
                command= this.label;
            
            if ( command == null )
                return false;
            
            boolean repaint= true;
            
            // Uses the page that has the caret, not this control's page, for the url and login.
            if ( command.startsWith("auth:login") )
            {
                (new NetworkRequest((byte) 0)).sendAuth(frame.url,frame);
            } 
            else if ( command.startsWith("download:ok") )
            {
                if ( frame.url.startsWith("msg://download") )
                    EvdeNix.instance().openNativeApp(frame.login);
            }
            else if ( command.startsWith("custom:cancel") )
            {                
            }
            else if ( command.startsWith("action:clear_private") ) 
            {             
                // Clears both autocomplete histories, resets the remembered field names, sets the
                // clearPrivate flag and sends a ping; this is the only command that skips the
                // refresh.
                EvdeNix.instance().getAutoUrl().clear();
                EvdeNix.instance().getAutoInput().clear();

                Util.usernameField="username";
                Util.passwordField="password";

                Util.clearPrivate= true;              
                
                (new NetworkRequest((byte) 0)).sendPing();
                repaint= false;
            }
            
            if ( repaint )
                AppContext.getInstance().getScreen().refresh();
            
            return true;
        }

        /**
         * Acts only on a real change: repaints and sets dirty. In delegate mode it then sends an
         * item request with id -2 while activeControl points here, so other instances with the
         * same id are left out of that request.
         */
        public final void setOptionIndex(int index)
        {
            if ( index != optionIndex )
            {    
                optionIndex = (short) index;
                // repaint
                AppContext app= AppContext.getInstance();
                app.caret.paintClipped(this.getX(), this.getY(), this.getWidth(), 
                        this.getHeight());
                this.dirty = true;

                if ( this.mode == MODE_DELEGATE ) {
                    activeControl= this;
                    (new NetworkRequest((byte) 0)).sendItem(-2,
                                    AppContext.getInstance().getScreen().document);
                    activeControl= null;
                }
            }
        }

        /**
         * Also resets the shared activeControl, whichever instance set it, before calling release.
         */
        public final void destroy()
        {
            value= null;
            label= null;
            page= null;
            validator= null;
            options= null;
            activeControl= null;
            release();
        }       
    }    
}
