package com.cyletra.global;

/**
 * Markers sit at progress positions. Adding and deleting return the number of markers left.
 */
public interface ISongProgressBar {
	/**
	 * 해당 위치에 표시를 추가한다.
	 * @param position 이 값의 긴 이름은 progress.
	 * @param reset true 이면 기존에 지정되어 있는 값을 모두 해제 후 추가함.
	 *      	   false이면 기존 값에 덧붙임.
	 * @return     현재 설정된 마커의 전체 갯수.
	 */
	public int addStarPoint(final int position, final boolean reset);

	/**
	 * 해당 위치에 표시된 아이템을 제거 한다.
	 * 제거 후 남은 item의 수를 반환.
	 * 
	 * @return 제거 후 남아있는 추가된 마커의 수.  예. 10, 20, 40 로 추가된 상태에서 20을 제거시 2개 반환.
	 */
	public int delStarPoint(final int delPosition);

	/**
	 * 추가된 모든 마커를 제거 한다.
	 */
	public void delAllStarPoint();
	
	public int setProgress(int position);
}
