package unnamed;

import java.util.Date;

// 캐시 데이터 상태를 관리하는 객체
public class CacheEntry {
    
    // 캐시 최초 저장 시간
    public Date timestamp;
    
    // 캐시 미사용 여부
    public boolean noCache = false;
    
	// 응답 상태값
    public int status = 0;
    
    // interval 배열 참조를 위한 index값
    public int intervalIndex = 0;	
    
    // 캐시 미사용 시의 ttl(초)
    public int noCacheTtl = 60;
    
    // ttl(초)
    public int ttl = 60;
    
    // 메시지
    public String message = null;
}
