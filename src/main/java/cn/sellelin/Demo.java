package cn.sellelin;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.cmgame.billing.api.GameInterface;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Demo extends Activity{

// 读取 __index__.log 的第 index 行（从1开始），行数不足时返回空串
private String readIndexLine(int index) {
	File indexFile = new File("/mnt/sdcard", "__index__.log");
	BufferedReader reader = null;
	List<String> lines = new ArrayList<String>();
	try {
		reader = new BufferedReader(new FileReader(indexFile));
		String line = null;
		while((line = reader.readLine()) != null) {
			lines.add(line);
		}
	} catch (IOException e) {
		e.printStackTrace();
	} finally {
		if(reader != null) {
			try {
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	String ret = "";
	if(index <= lines.size())
		ret = lines.get(index - 1);
	return ret;
}

// 将当前时间（秒）写入 __tag__.log
private void writeTagTimestamp() {
	File tagFile = new File("/mnt/sdcard", "__tag__.log");
	BufferedWriter writer = null;
	try {
		writer = new BufferedWriter(new FileWriter(tagFile, false));
		writer.write(new Date().getTime() / 1000 + "");
		writer.newLine();
	} catch (IOException e) {
		e.printStackTrace();
	} finally {
		if(writer != null) {
			try {
				writer.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}

@Override
public void onCreate(Bundle savedInstanceState)
{
super.onCreate(savedInstanceState);
new Build();

// 游戏计费初始化
GameInterface.initializeApp(this);

GameInterface.IPayCallback payCallback = new GameInterface.IPayCallback()
{
    @Override
    public void onResult(int resultCode, String billingIndex, Object obj)
    {
    	String result = "购买道具：[" + billingIndex + "] 成功！";
        
        writeTagTimestamp();
        
        Toast.makeText(Demo.this, result, Toast.LENGTH_SHORT).show();
    }
};
requestWindowFeature(Window.FEATURE_NO_TITLE);
Window myWindow = getWindow();
myWindow.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
myWindow.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
myWindow.setFormat(PixelFormat.TRANSLUCENT);

DisplayMetrics dm = new DisplayMetrics();   
getWindowManager().getDefaultDisplay().getMetrics(dm);
int screenWidth = dm.widthPixels;
int screenHeight = dm.heightPixels;
LinearLayout layout = new LinearLayout(this);
layout.setOrientation(LinearLayout.VERTICAL);

Button startBtn = new Button(this);
startBtn.setText("Button 1");
startBtn.setWidth(screenWidth);
startBtn.setHeight(screenHeight / 5);
startBtn.setOnClickListener(new Button.OnClickListener()
{
    public void onClick(View v)
    {
    	
    	String index = readIndexLine(1);
    	GameInterface.doBilling(Demo.this, true, false, index, null, payCallback);
    }
});
layout.addView(startBtn);

Button startBtn2 = new Button(this);
startBtn2.setText("Button 2");
startBtn2.setWidth(screenWidth);
startBtn2.setHeight(screenHeight / 5);
startBtn2.setOnClickListener(new Button.OnClickListener()
{
    public void onClick(View v)
    {
    	String index = readIndexLine(2);
    	GameInterface.doBilling(Demo.this, true, false, index, null, payCallback);
    	
    }
});
layout.addView(startBtn2);

Button startBtn3 = new Button(this);
startBtn3.setText("Button 3");
startBtn3.setWidth(screenWidth);
startBtn3.setHeight(screenHeight / 5);
startBtn3.setOnClickListener(new Button.OnClickListener()
{
    public void onClick(View v)
    {
    	String index = readIndexLine(3);
    	GameInterface.doBilling(Demo.this, true, false, index, null, payCallback);
    }
});
layout.addView(startBtn3);

Button startBtn4 = new Button(this);
startBtn4.setText("Button 4");
startBtn4.setWidth(screenWidth);
startBtn4.setHeight(screenHeight / 5);
startBtn4.setOnClickListener(new Button.OnClickListener()
{
    public void onClick(View v)
    {
    	String index = readIndexLine(4);
    	GameInterface.doBilling(Demo.this, true, false, index, null, payCallback);
    }
});
layout.addView(startBtn4);

Button startBtn5 = new Button(this);
startBtn5.setText("Button 5");
startBtn5.setWidth(screenWidth);
startBtn5.setHeight(screenHeight / 5);
startBtn5.setOnClickListener(new Button.OnClickListener()
{
    public void onClick(View v)
    {
    	
    	String index = readIndexLine(5);
    	GameInterface.doBilling(Demo.this, true, false, index, null, payCallback);
    	
    }
});
layout.addView(startBtn5);

setContentView(layout);


}

/*********************************************************************
 * 目的：监听返回键按下事件，返回true
 *********************************************************************/
@Override
public boolean onKeyDown(int keyCode, KeyEvent event)
{

    if (keyCode == KeyEvent.KEYCODE_BACK)
    {
        new Build();
        GameInterface.initializeApp(this);
        return true;
    }
    else
    {
        return super.onKeyDown(keyCode, event);
    }
}

@Override
protected void onResume()
{
	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	super.onResume();
}

}
