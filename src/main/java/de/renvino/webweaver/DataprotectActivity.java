/*
 * Supplies the title and fixed page address for the NewsActivity screen it extends.
 */
package de.renvino.webweaver;

public class DataprotectActivity extends NewsActivity
{
	@Override
    protected String title() {
		return getString(R.string.TITLE_DATAPROTECT);
	}

	@Override
    protected String urlToOpen(){
		return "https://www.app-vendor.example/dse_app.php";
	}


}
