/*
 * Builds one list row for each entry in CarsManager.carsInfo, mapping a row position to a car
 * through CarsManager.agentIds[position], and keeps a checked flag for each row. A car with a
 * latest record gets a row from CurrentCar with a working checkbox and, when it has cameras, a
 * photo that sets HomeActivity.clickIndex and opens CameraActivity. A car without a record gets a
 * default row whose checkbox is forced off and a dialog is shown. checkedChange, checkAllChange
 * and resetCheck change the flags and call notifyDataSetChanged, which rebuilds the rows through
 * getView.
 */
package cn.almetra.cartracker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;

import cn.almetra.cartracker.track.CarInfo;
import cn.almetra.cartracker.track.CarsManager;
import cn.almetra.cartracker.track.CurrentCar;

/**
 * 车辆列表显示适配器
 */
public class CarsListViewAdapter extends BaseAdapter {

	private final String TAG = "CarsListViewAdapter";//类名
	private Context context;//上下文
	/**
	 * Sized from getCount() once in the constructor; index i holds the state of the row at
	 * position i.
	 */
	private boolean[] hasChecked;//选择状态列表
	/**
	 * Changed only by checkAllChange and resetCheck; single-row toggles in checkedChange leave it
	 * as it is.
	 */
	private boolean isAllChecked = false;//是否全部选中
	
	/**
	 * 里表适配器的构造函数
	 * @param context
	 */
	public CarsListViewAdapter(Context context) {
		this.context = context;
		hasChecked = new boolean[this.getCount()];
	}
	
	/* (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	public int getCount() {
		return CarsManager.carsInfo.size();
	}
	
	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	public Object getItem(int position) {
		return null;
	}
	
	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	public long getItemId(int position) {
		return position;
	}
	
	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		View carListItemView = null;//车辆列表项的显示组件
		// Null when the manager holds no latest record for this agent, which selects the
		// default-row branch below.
		final CurrentCar car = HomeActivity.carsManager.getLatestCar(CarsManager.agentIds[position]);//当前车辆
		final CarInfo carInfo = CarsManager.carsInfo.get(CarsManager.agentIds[position]);//当前车辆信息
		if (car != null) {
			carListItemView = car.getCarListItemView(context);
			CheckBox checkbox = (CheckBox)carListItemView.findViewById(R.id.checkBox);
			checkbox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					checkedChange(position);
				}
			});
			// convertView is never reused and every call builds a new row, so the stored state is
			// applied again here.
			checkbox.setChecked(hasChecked(position));
			
			if (carInfo.cameraNum > 0) {
				ImageView ivPhoto = (ImageView)carListItemView.findViewById(R.id.ivPhoto);
				ivPhoto.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// clickIndex must be set before starting, because CameraActivity reads the
						// selected car from it in onCreate.
						HomeActivity.clickIndex = position;
						HomeActivity.toStartNewActivity = true;
						Intent intent = new Intent(context, CameraActivity.class);
						context.startActivity(intent);
					}
				});
			}
		} else {
			carListItemView = CurrentCar.getDefaultView(context, CarsManager.agentIds[position]);
			final CheckBox checkbox = (CheckBox)carListItemView.findViewById(R.id.checkBox);
			checkbox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Without car data the row cannot be selected, so both the flag and the box
					// are reset and the user is told why.
					hasChecked[position] = false;
					checkbox.setChecked(false);
					new AlertDialog.Builder(context)
					.setMessage("无该车辆相关信息。")
					.setPositiveButton(
							context.getResources().getString(R.string.alert_yes),
							null)
					.show();
				}
			});
		}
		// The progress bar is present in both row kinds, so its handler checks car and cameraNum
		// again when it is tapped.
		ProgressBar pbPortrait = (ProgressBar)carListItemView.findViewById(R.id.pbPortrait);
		pbPortrait.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (car != null) {
					if (carInfo.cameraNum > 0) {
						HomeActivity.clickIndex = position;
						HomeActivity.toStartNewActivity = true;
						Intent intent = new Intent(context, CameraActivity.class);
						context.startActivity(intent);
					} else {
						new AlertDialog.Builder(context)
						.setMessage("该车辆无摄像头。")
						.setPositiveButton(
								context.getResources().getString(R.string.alert_yes),
								null)
						.show();
					}
				} else {
					new AlertDialog.Builder(context)
					.setMessage("无该车辆相关信息。")
					.setPositiveButton(
							context.getResources().getString(R.string.alert_yes),
							null)
					.show();
				}
			}
		});
		
		
		return carListItemView;
	}
	
	/**
	 * 选择状态改变
	 * @param checkedID 选择状态ID
	 */
	public void checkedChange(int checkedID) {
		// For example, false becomes true; notifyDataSetChanged then makes getView redraw the box
		// from this array.
		hasChecked[checkedID] = !hasChecked[checkedID];
		notifyDataSetChanged();
	}
	
	/**
	 * 获得相应的车辆是否选择了监控
	 * @param checkedID 车辆选择ID
	 * @return true 已经选择，否则相反
	 */
	public boolean hasChecked(int checkedID) {
		return hasChecked[checkedID];
	}
	
	/**
	 * 是否所有项目都被选择
	 * @return false 没有全部选择，否则相反
	 */
	public boolean isAllChecked() {
		return isAllChecked;
	}
	
	/**
	 * 改变所有项的状态
	 */
	public void checkAllChange() {
		// Whatever the individual flags are, the first call sets every row to true and the next
		// call sets every row to false.
		isAllChecked = !isAllChecked;
		for (int i = 0; i < this.getCount(); i++) {
			hasChecked[i] = isAllChecked;
		}
		notifyDataSetChanged();
	}
	
	public void resetCheck() {
		// Clears both the all-checked flag and every row, so the next checkAllChange selects all
		// rows.
		isAllChecked = false;
		for (int i = 0; i < this.getCount(); i++) {
			hasChecked[i] = false;
		}
		notifyDataSetChanged();
	}
}
