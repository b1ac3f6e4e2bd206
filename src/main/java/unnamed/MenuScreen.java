/*
 * Drives the soft-key menu bar and its popups: a main menu with library and edit submenus, and a
 * tools menu placed next to the cursor in touch mode. Both menu sets are built on first open.
 * activeMenu records which popup is shown, and key handling, painting and closing all go through
 * it. Before items show, updateItemStates enables or disables them from the caret and tab state. A
 * chosen item's number reaches onCommand, where the caret may take it first; otherwise it opens
 * screens, editors, requests or exits.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import evdenix.EvdeNix;
import unnamed.LinkItem.NavigationScreen;

public final class MenuScreen implements ItemCallback, IntFilter, ByteCallback {
    
    /**
     * Built on the first touch-mode open and placed again on every open.
     */
    private Menu toolsMenu;
    /**
     * Built on the first non-touch open; positionMenu does nothing while it is still null.
     */
    public Menu mainMenu;
    private Menu editMenu;
    private Menu libraryMenu;
    /**
     * Menu set through setCurrentMenu. When set, it replaces mainMenu both as the menu a non-touch
     * open shows and as the one refreshMenu positions.
     */
    private Menu pendingMenu = null;
    private MenuBar frame;
    /**
     * Popup currently shown, null after closeMenu; handleKey and isMenuOpen check it before use.
     */
    private Menu activeMenu = null;

    public MenuScreen()  {
        frame = new MenuBar();
        frame.setVisible(true);
        frame.owner = this;
        // Action 2, on the Util.strings[1] entry, is the one forwardCommand treats as "close menu". The
        // middle entry has an empty label.
        frame.setCommands(
            Util.strings[0], (byte) 1,
            "", (byte) -127,
            Util.strings[1], (byte) 2
        );
    }
    
    /**
     * Command numbers given to the items are the ones onCommand switches on: 0-5 in the main menu,
     * 20-25 in the library menu and 30-34 in the edit menu. The submenus take their parent item,
     * which opens them through its popup field.
     */
    private void buildMainMenus() {
        mainMenu = new Menu(this, null);
        mainMenu.addItem(new MenuItem(Util.strings[3], this, mainMenu, 0));
        mainMenu.addItem(new MenuItem(Util.strings[104], this, mainMenu, 1));
        MenuItem libraryItem = new MenuItem(Util.strings[4], this, mainMenu, 2);
        mainMenu.addItem(libraryItem);
        MenuItem editItem = new MenuItem(Util.strings[6], this, mainMenu, 3);
        mainMenu.addItem(editItem);
        mainMenu.addItem(new MenuItem(Util.strings[7], this, mainMenu, 5));

        libraryMenu = new Menu(this, libraryItem);
        libraryMenu.addItem(new MenuItem(Util.strings[8], this, libraryMenu, 20));
        libraryMenu.addItem(new MenuItem(Util.strings[9], this, libraryMenu, 21));
        libraryMenu.addItem(new MenuItem(Util.strings[10], this, libraryMenu, 22));
        libraryMenu.addItem(new MenuItem(Util.strings[11], this, libraryMenu, 23));
        libraryMenu.addItem(new MenuItem(Util.strings[5], this, libraryMenu, 24));
        libraryMenu.addItem(new MenuItem("Help", this, libraryMenu, 25));
        libraryItem.popup = libraryMenu;
        
        editMenu = new Menu(this, editItem);
        editMenu.addItem(new MenuItem(Util.strings[15], this, editMenu, 30));
        editMenu.addItem(new MenuItem(Util.strings[16], this, editMenu, 31));
        editMenu.addItem(new MenuItem(Util.strings[17], this, editMenu, 32));
        editMenu.addItem(new MenuItem(Util.strings[18], this, editMenu, 33));
        editMenu.addItem(new MenuItem(Util.strings[19], this, editMenu, 34));
        editItem.popup = editMenu;
        // Anchors the main menu just above the bar.
        positionMenu(mainMenu);
    }
    
    /**
     * Only the items are set here, because openMenu places the tools menu on every open.
     */
    private void buildToolsMenu() {
        toolsMenu = new Menu(this, null);
        toolsMenu.addItem(new MenuItem(Util.strings[48], this, toolsMenu, 100));
        toolsMenu.addItem(new MenuItem(Util.strings[105], this, toolsMenu, 101));
        toolsMenu.addItem(new MenuItem(Util.strings[106], this, toolsMenu, 102));
        toolsMenu.addItem(new MenuItem(Util.strings[107], this, toolsMenu, 103));
        toolsMenu.addItem(new MenuItem(Util.strings[144], this, toolsMenu, 104));
    }
    
    public final void refreshMenu(int width, int height) {
        // The bar is laid out first because positionMenu reads frame.height.
        frame.layout();
        positionMenu((pendingMenu != null) ? pendingMenu : mainMenu);
    }
    
    /**
     * Passing null brings back mainMenu. A non-null menu first closes and hides mainMenu, if it
     * exists.
     */
    public final void setCurrentMenu(Menu menu) {
        pendingMenu = menu;
        if (pendingMenu != null) {
            if (mainMenu != null) {
                mainMenu.setOpen(false);
                mainMenu.setVisible(false);
            }
            positionMenu(pendingMenu);
        } else
            positionMenu(mainMenu);
    }
    
    public final boolean openMenu(boolean touchMode) {
        Menu target;
        Caret caret = AppContext.getInstance().caret;
        CursorController cursor = AppContext.getInstance().cursor;
        if (touchMode) {
            if (toolsMenu == null)
                buildToolsMenu();
            // The cursor's position in the document, minus scroll, converted to device pixels.
            int x = caret.toDevice(cursor.cursorX - caret.scrollX);
            int y = caret.toDevice(cursor.cursorY - caret.scrollY);
            int h = toolsMenu.getHeight();
            // In the right half the menu opens leftward from the cursor; otherwise it opens at the
            // cursor if it fits, else flush with the right edge. With width 240 and a 100 px menu,
            // a cursor at 200 gives 100 and a cursor at 60 gives 60. In the lower half the menu
            // goes above the cursor.
            int x2 = (x > caret.getWidthPx() / 2) ? x - toolsMenu.width :
                     (x + toolsMenu.width < caret.getWidthPx()) ? x :
                     caret.getWidthPx() - toolsMenu.width;
            if (y > caret.getHeightPx() / 2)
                y -= h;
            toolsMenu.setPosition(Math.max(0, x2), Math.max(0, y));
            target = toolsMenu;
        } else {
            if (mainMenu == null)
                buildMainMenus();
            target = (pendingMenu == null) ? mainMenu : pendingMenu;
        }
        // activeMenu is set before the emptiness check, so it changes even when false is returned.
        activeMenu = target;
        if (activeMenu.items.size() > 0) {
            // The cursor stays hidden while a menu is open; closeMenu shows it again.
            cursor.hidden = true;
            activeMenu.setOpen(true);
            activeMenu.setVisible(true);
            Util.repaint();
            return true;
        } else
            return false;
    }
    
    /**
     * Returns false without consuming the key when no menu is open, so the caller keeps handling
     * it.
     */
    public final boolean handleKey(int key) {
        if (activeMenu == null || !activeMenu.open)
            return false;
        boolean handled;
        // The menu closes only after it consumed the OK key, or on KEY_TOOLS while the tools menu is
        // active. Keys the menu did not take go to the bar.
        if ((handled = activeMenu.handleKey(key)) && key == AppContext.KEY_SELECT ||
            activeMenu == toolsMenu && key == AppContext.KEY_TOOLS)
            closeMenu();
        else if (!handled)
            handled = frame.handleKey(key);
        return handled;
    }
    
    public final boolean isMenuOpen() {
        if (activeMenu == null || !activeMenu.open)
            return false;
        return true;
    }
    
    /**
     * activeMenu must be set before painting, since it is drawn without a check.
     */
    public final void paint(Graphics graphics) {
        frame.paint(graphics);
        activeMenu.paint(graphics);
    }
    
    public final void updateItemStates(Menu menu) {
        AppContext app = AppContext.getInstance();
        Caret caret = app.caret;
        TabScreen tabScreen = app.getScreen();
        // The caret may claim the menu through updateItemStates; item states are then left untouched.
        if (caret == null || caret.updateItemStates(menu))
            return;
        if (menu == libraryMenu) {
            History[] tabs = tabScreen.tabs;
            // Item 4 (command 24) needs something in either tab's history. Items 0-3 (commands
            // 20-23) are disabled when caret.type equals their position.
            menu.getItem(4).disabled = (tabs[0].items.size() == 0 && tabs[1].items.size() == 0);
            menu.getItem(0).disabled = (caret.type == 0);
            menu.getItem(1).disabled = (caret.type == 1);
            menu.getItem(2).disabled = (caret.type == 2);
            menu.getItem(3).disabled = (caret.type == 3);
        } else if (menu == editMenu) {
            // Commands 30 and 32 read caret.document and its url. They stay enabled only on the tab
            // screen with a current page and a non-empty url.
            boolean disabled = (caret != tabScreen || caret.document == null || caret.document.getFirstChild() == null ||
                               caret.document.url == null || caret.document.url.length() == 0);
            menu.getItem(2).disabled = disabled;
            menu.getItem(0).disabled = disabled;
        } else if (menu == toolsMenu) {
            // Tools item 0 (command 100) needs a focused control. Its caption follows the active
            // tab: string 48 on tab 0 and string 47 otherwise.
            MenuItem markItem = menu.getItem(0);
            markItem.disabled = (caret.document == null || caret.document.focusedControl == null);
            if (!markItem.disabled)
                markItem.caption = (tabScreen.activeTab == 0) ? Util.strings[48] : Util.strings[47];
            // Rebuilt on each update so the label follows the currently selected profile.
            menu.getItem(1).caption = Util.labels[Util.selectedProfile] + " " + Util.strings[108];
        }
    }
    
    /**
     * The caret can claim any command first. Every path returns true, including unknown numbers
     * such as 2 and 3, which reach default.
     */
    public final boolean onCommand(int command) {
        EvdeNix midlet = EvdeNix.instance();
        AppContext app = AppContext.getInstance();
        Caret caret = app.caret;
        if (caret != null && caret.onSignal(command))
            return true;
        switch (command) {
            // Commands that open a one-line editor; showEditDialog maps each one to an edit type.
            case 0:
            case 1:
            case 31:
            case 101:
            case 102:
            case 103:
            case 104:
                showEditDialog(command);
                break;
            // Exit runs destroyApp(false) and then notifyDestroyed, the MIDP sequence for a MIDlet
            // ending itself.
            case 5: 
                midlet.destroyApp(false);
                midlet.notifyDestroyed();
                break;
            // Commands 20-23 show screens 0-3, the same caret.type values for which
            // updateItemStates disables them.
            case 20: 
                app.showScreen(Util.createScreen((byte) 0),
                              true, false);
                break;
            case 21: 
                app.showScreen(Util.createScreen((byte) 1),
                              true, false);
                break;
            case 22: 
                app.showScreen(Util.createScreen((byte) 2),
                              true, false);
                break;
            case 23: 
                app.showScreen(Util.createScreen((byte) 3),
                              true, false);
                break;
            // Opens tab 0. Its item is enabled only when at least one tab has history.
            case 24: 
                app.openTab(0);
                break;
            case 25: 
                (new NetworkRequest((byte) 0))
                        .sendUrl("http://www.webbrowser.example/help.html");
                break;
            // Requests the current page's url again.
            case 30: 
                if (caret != null && caret.document != null && caret.document.url != null) {
                    (new NetworkRequest((byte) 0)).sendUrl(caret.document.url);
                }
                break;
            case 32: 
                // No null check here; the edit menu's disabled state on item 2 guards caret.document.
                Document document = app.caret.document;
                NavigationScreen screen = new NavigationScreen((short) 0, (short) 0,
                    (short) (app.getScreenWidth()), (short) (app.getScreenHeight()),
                    Util.strings[17], -1, document.login, document.url);
                screen.initialize();
                app.showScreen(screen, true, false);
                break;
            case 33: 
                app.showScreen(Util.createScreen((byte) 9),
                              true, false);
                break;
            case 34: 
                app.showScreen(Util.createScreen((byte) 5),
                              true, false);
                break;
            // Activates the caret on the other tab: 1 - 0 gives 1, and 1 - 1 gives 0.
            case 100: 
                caret.activate(true, 1 - app.getScreen().activeTab);
                break;
            default:
                break;
        }
        return true;
    }
    
    public final void forwardCommand(byte action) {
        // Only action 2 closes; actions 1 and -127 from the bar are ignored here.
        if (action == 2)
            closeMenu();
    }
    
    private void closeMenu() {
        // Returns at once when no menu is active, so a repeated close does nothing.
        if (activeMenu == null)
            return;
        activeMenu.setVisible(false);
        activeMenu.setOpen(false);
        activeMenu = null;
        AppContext.getInstance().cursor.hidden = false;
        Util.repaint();
    }
    
    private void positionMenu(Menu menu) {
        if (menu == null)
            return;
        AppContext app = AppContext.getInstance();
        // The menu sits at x 1 with its bottom one pixel into the bar: y = screen height - bar
        // height - menu height + 1. With a 320 px screen, a 20 px bar and a 100 px menu, y is 201
        // and the menu ends at 301, one past the bar top at 300.
        menu.setPosition(1, (short) ((app.getScreenHeight() - frame.height) -
                                                 menu.getHeight() + 1));
    }
    
    private static void showEditDialog(int command) {
        AppContext app = AppContext.getInstance();
        Caret caret = app.caret;
        // The editor is 4 px narrower while the caret's vertical scrollbar is visible.
        int width = app.getScreenWidth() - (caret.vertical.visible ? 4 : 0);
        String text = "";
        int editType = -1;
        int editParam = -1;
        if (command >= 101 && command <= 103) {
            editType = 4;
            editParam = command;
        } else if (command == 0) {
            editType = 0;
            text = "www.";
        } else if (command == 1) {
            editType = 3;
        } else if (command == 31) {
            editType = 1;
        } else if (command == 104) {
            editType = 5;
        }
        // One line high, with its bottom edge 3 px above the menu bar.
        EditorScreen editor = new EditorScreen(
                0, app.getScreenHeight() - EditorScreen.getLineHeight()
                 - MenuBar.getBarHeight() - 3, width, EditorScreen.getLineHeight(),
                 (byte) editType, text, editParam);
        if (editType == 0 && caret.document != null) {
            if (caret.document.url != null && !Util.isValidUrl(caret.document.url))
                editor.setText(Util.normalizeUrl(caret.document.url));
        }
        app.setEditor(editor);
    }
    
}
