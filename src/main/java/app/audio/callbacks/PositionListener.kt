package app.audio.callbacks

/**
 * Every value here is in milliseconds except onBufferChanged, whose unit is not stated.
 * onPositionUpdate moves the seekbar, and onTimeChanged only changes the displayed text.
 */
interface PositionListener {
    /**
     * Seekbar 위치 변경 시작
     * @param position : millisecond
     */
    
    fun onSeekStart(position: Long)

    /**
     * Seekbar 위치 변경 종료
     * @param position : millisecond
     */
    fun onSeekEnd(position: Long)

    /**
     * 전체 플레이 시간 변경 시
     * @param duration : millisecond
     */
    fun onDurationChanged(duration: Long)

    /**
     * Player buffered 시간 변경 시
     * @param position : 버퍼/프로그래스바 위치 변경
     */
    
    fun onBufferChanged(position: Long)

    /**
     * 플레이 중, Player 현재 재생되고 있는 position
     * @param position : millisecond
     */
    
    fun onPlaybackTick(position: Long)

    /**
     * 플레이 중, Player 현재 재생되고 있는 position 으로 Seekbar progress 변경
     * @param position : millisecond
     */
    fun onPositionUpdate(position: Long)

    /**
     * 표시되는 시간을 변경 시에만 사용
     * @param time : Text 표시 시간
     */
    fun onTimeChanged(time: Long)
}
