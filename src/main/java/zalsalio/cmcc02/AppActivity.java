package zalsalio.cmcc02;

import org.briviro.core.BriviroActivity;

public class AppActivity extends BriviroActivity {

}
