package de.renvino.webweaver;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.GridView;

import de.renvino.webweaver.adapter.MenuButtonContent;
import de.renvino.webweaver.adapter.MenuImageAdapter;
import de.renvino.webweaver.api.model.User;
import de.renvino.webweaver.courselets.StructureLoader;
import de.renvino.webweaver.utility.ActionbarUtility;
import de.renvino.webweaver.utility.LoginStore;

import java.util.ArrayList;

/**
 * Main menu: a grid with one button for each function that the user's groups grant. The start,
 * the login and the Back of every function screen lead here.
 */
public class FunctionOverviewActivity extends MasterActivity implements View.OnClickListener
{
    ArrayList<MenuButtonContent> buttonList;
    MenuImageAdapter menuImageAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_function_overview);
        updateAppCompat();

        // The columns match MenuImageAdapter, which sizes its buttons 3 across in landscape and 2
        // across otherwise.
        GridView gridMenu = (GridView) findViewById(R.id.gridMenu);
        gridMenu.setNumColumns(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 3 : 2);
        menuImageAdapter = new MenuImageAdapter(this);
        menuImageAdapter.setButtonOnClickListener(this);
        gridMenu.setAdapter(menuImageAdapter);

        // updateTranslations is not called here: subclasses set up their views after this returns,
        // and MasterActivity.onResume calls it.
        setButtons();

        // The course screens that the overflow popup offers read the course structure.
        StructureLoader.getInstance().start();
    }

    /**
     * Gated like ActionbarUtility.setMenu: a button is shown when one of the user's groups grants
     * its function.
     */
    public void setButtons()
    {
        buttonList = new ArrayList<MenuButtonContent>();

        // Only the courselet menu has a continue button.
        findViewById(R.id.textContinue).setVisibility(View.GONE);

        if (LoginStore.getInstance(this).getCurrentLogin() == null)
        {
            restartApp();
            return;
        }

        User user = LoginStore.getInstance(this).getCurrentUser();
        boolean boardAndForum = !StartBaseActivity.isBoardAndMessagesDisabled;

        if (!user.getGroupListByFunction("messenger").isEmpty())
            buttonList.add(new MenuButtonContent(getString(R.string.TITLE_MESSENGER), R.drawable.mm_nachrichten, "messenger"));
        if (boardAndForum && !user.getGroupListByFunction("board").isEmpty())
            buttonList.add(new MenuButtonContent(getString(R.string.TITLE_MESSAGES), R.drawable.bookmark, "messages"));
        if (boardAndForum && !user.getGroupListByFunction("forum").isEmpty())
            buttonList.add(new MenuButtonContent(getString(R.string.TITLE_FORUM), R.drawable.forum_icon_1, "forum"));
        if (!user.getGroupListByFunction("notes").isEmpty())
            buttonList.add(new MenuButtonContent(getString(R.string.notes), R.drawable.filestorage_iconedit, "notes"));
        if (!user.getGroupListByFunction("files").isEmpty())
            buttonList.add(new MenuButtonContent(getString(R.string.TITLE_DATASTORAGE), R.drawable.filestorage_folder, "datastorage"));
        if (!user.getGroupListByFunction("wall").isEmpty())
            buttonList.add(new MenuButtonContent(getString(R.string.TITLE_WALL), R.drawable.mm_browser, "wall"));
        if (StartBaseActivity.HAS_NEWS_ICON)
            buttonList.add(new MenuButtonContent(getString(R.string.menu_news), R.drawable.action_info, "news"));

        menuImageAdapter.setButtonList(buttonList);
        menuImageAdapter.notifyDataSetChanged();
    }

    /**
     * Also shows the unread messenger count on the messenger button.
     */
    @Override
    public void updateBadges()
    {
        super.updateBadges();

        for (MenuButtonContent button : buttonList)
        {
            if ("messenger".equals(button.getTag()))
                button.setBadgeText(openMessages > 0 ? String.valueOf(openMessages) : null);
        }
        menuImageAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.actionbar_design, menu);
        toolbarTitle.setText(R.string.app_name);

        menu.findItem(R.id.action_refresh).setVisible(false);
        menu.findItem(R.id.action_new).setVisible(false);
        menu.findItem(R.id.action_delete).setVisible(false);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onClick(View view)
    {
        int menuItemId = 0;

        switch ((String) view.getTag())
        {
            case "messenger":
                menuItemId = R.id.action_messenger;
                break;
            case "messages":
                menuItemId = R.id.action_messages;
                break;
            case "forum":
                menuItemId = R.id.action_forum;
                break;
            case "notes":
                menuItemId = R.id.action_notes;
                break;
            case "datastorage":
                menuItemId = R.id.action_datastorage;
                break;
            case "wall":
                menuItemId = R.id.action_wall;
                break;
            case "news":
                menuItemId = R.id.action_news;
                break;
        }

        new ActionbarUtility().startIntentById(menuItemId, this);
    }

    /**
     * Without a login, starts over at StartAppActivity, which logs in again or opens the login.
     */
    public void restartApp()
    {
        Intent intent = new Intent(this, StartAppActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public void checkPermission()
    {
        // The menu stores no files; the screens that do ask for storage access themselves.
    }
}
