/*
 * Maps each stage of a practice walkthrough to its Korean on-screen text and the practice action
 * that moves it forward. The stages follow one worked round trip: save the plan, scan and load 30
 * of A's 100 boxes, travel to B, check B's station QR on arrival, receive at B, return empty to A,
 * then finish. Callers pass a CustodyLessonStage and get back a newly built CustodyLessonCopy, and
 * the function keeps no state between calls.
 */
package com.dorvonor.carrier.ui

/**
 * The when is an exhaustive expression over the enum, so a new stage will not compile until it
 * gets a branch here.
 */
internal fun custodyLessonCopy(stage: CustodyLessonStage): CustodyLessonCopy = when (stage) {
    CustodyLessonStage.ASSIGNMENT -> CustodyLessonCopy(
        role = "관제에서 배정 · 앱에서 계획 저장",
        title = "출고 전에 운행 방식부터",
        body = "‘배송 목록’에서 내 배송을 열고 A·B와 물품을 확인합니다. ‘운행 계획’에서 편도 또는 왕복을 선택하고 ‘편도 계획 저장’ 또는 ‘왕복 계획 저장’을 누릅니다. 이 연습은 B에 30개를 인계한 뒤 빈손으로 A에 돌아오는 왕복 예시입니다.",
        action = "연습: 배정·운행 계획 확인",
        choice = CustodyLessonAction.OPEN_ASSIGNMENT,
        takeaway = "편도는 B 인수로 운행을 마치고, 왕복은 저장한 A까지 복귀합니다. A 위치가 없으면 관제에 설정을 요청하세요. 계획 저장만으로 GPS나 재고는 바뀌지 않습니다. 배송이 안 보이면 ‘계정·복구’에서 승인·권한을 확인하세요.",
    )

    CustodyLessonStage.SCAN -> CustodyLessonCopy(
        role = "앱 · 작은 상자 확인",
        title = "두 QR의 용도가 달라요",
        body = "출고할 때는 작은 상자에 붙은 라벨을 하나씩 촬영합니다. 이번 연습에서는 A의 상자 100개 중 30개를 B로 옮깁니다.",
        action = "연습: 상자 30개 검토",
        choice = CustodyLessonAction.REVIEW_BOXES,
        takeaway = "상자 라벨은 ‘무엇을 옮기는지’, 거점 화면의 QR은 ‘어디에 도착했는지’를 확인합니다.",
    )

    // At loading, 30 boxes leave A, so A's count drops from 100 to 70, which is the figure the
    // COMPLETE text reports.
    CustodyLessonStage.LOAD -> CustodyLessonCopy(
        role = "앱 · 출고 확정",
        title = "확인한 수량만 출고",
        body = "검토 결과와 실제 상자 30개가 맞는지 확인한 뒤 출고를 확정합니다. 촬영이나 서버 검토만으로 재고가 바뀌지는 않습니다.",
        action = "연습: 30개 출고 확정",
        choice = CustodyLessonAction.CONFIRM_LOAD,
        takeaway = "실제 앱에서는 ‘실물 확인 후 출고 확정’을 누릅니다. 결과가 안 보이면 같은 출고를 다시 만들지 말고 원래 확정 결과부터 확인하세요.",
    )

    CustodyLessonStage.TRAVEL -> CustodyLessonCopy(
        role = "앱 · 위치 공유 / 관제 · 이동 확인",
        title = "계획과 출고 확인 후 출발",
        body = "운행 계획과 출고 영수증을 확인한 뒤 ‘배정된 배송의 위치 공유 시작’을 누릅니다. 정확한 위치 권한을 허용하고 최근 GPS·서버 수신 상태를 확인하세요. 관제는 수신한 이동 기록과 시각을 확인합니다.",
        action = "연습: B에 도착",
        choice = CustodyLessonAction.ARRIVE,
        takeaway = "휴대폰이 B 근처에 와도 상자 30개는 ‘운반 중’입니다. GPS 도착과 물품 인수는 따로 확인합니다. 도로 경로의 예상 시간은 실시간 교통 반영 여부와 구분하고, 운전 중에는 앱을 조작하지 마세요.",
    )

    // The arrival check scans B's station QR, which is separate from the box labels scanned in
    // SCAN, and stock counts do not change here.
    CustodyLessonStage.ARRIVAL -> CustodyLessonCopy(
        role = "거점 단말 · QR / 앱 · 도착 인증",
        title = "도착지에서 새 QR 확인",
        body = "B의 거점 단말에 표시된 QR을 촬영합니다. 거점 이름과 갱신 상태를 확인하고, 만료된 QR은 다시 받아 촬영하세요.",
        action = "연습: B의 거점 QR 확인",
        choice = CustodyLessonAction.SCAN_STATION,
        takeaway = "도착 인증까지 끝나도 재고는 그대로입니다. 다음으로 인수할 상자를 확인합니다.",
    )

    // The receipt text puts B at 80 and in transit at 0 once the 30 boxes arrive, and a one-way
    // trip ends at this stage.
    CustodyLessonStage.RECEIVE -> CustodyLessonCopy(
        role = "권한 있는 담당자 · B 인수 확정",
        title = "물품 인수와 복귀는 따로",
        body = "인수할 작은 상자 라벨을 촬영하고 수량을 대조합니다. 30개를 실제로 받은 뒤 ‘실물 인수 확인 후 배달 완료’를 누르고 서버 인수 영수증을 확인합니다.",
        action = "연습: 30개 인수 확정",
        choice = CustodyLessonAction.CONFIRM_RECEIVE,
        takeaway = "B는 80개, 운반 중은 0개가 됩니다. 편도는 여기서 운행을 마칩니다. 왕복은 물품 인수만 완료된 상태이므로, 상자를 다시 싣지 않고 A로 복귀해야 합니다.",
    )

    // SYNC covers the empty return to A and two leftover location records that the lesson assumes,
    // not any box movement.
    CustodyLessonStage.SYNC -> CustodyLessonCopy(
        role = "앱 · 빈손 복귀와 남은 기록 확인",
        title = "왕복은 A까지 돌아와 마칩니다",
        body = "B 인수 후 ‘빈손 복귀 시작 · GPS 공유’를 누릅니다. A에 도착해 안전하게 정차한 뒤 ‘출발지 A의 QR 촬영’으로 인증합니다. 인증 성공만으로 끝나지 않으므로 ‘복귀 운행 마치기’를 누르고 서버의 완료 결과를 확인하세요. B의 상자 80개는 그대로입니다.",
        action = "연습: 복귀·남은 기록 확인",
        choice = CustodyLessonAction.ACK_REMAINING,
        takeaway = "이 연습에서는 배송 중 위치 기록 2건이 남았다고 가정합니다. 완료한 배송의 남은 위치 기록은 GPS를 다시 켜거나 인수를 반복하지 않고 서버와 대조합니다. 오류가 나면 원래 요청을 확인하고, 앱 데이터를 지우지 마세요.",
    )

    // Only COMPLETE has a null choice, so it offers no practice action, and its button text takes
    // the user back to the app.
    CustodyLessonStage.COMPLETE -> CustodyLessonCopy(
        role = "연습 완료",
        title = "배송과 운행의 마감을 구분했어요",
        body = "계획 저장 → 출고 → B 인수 → 빈손 복귀 → A QR 인증 → 명시적 운행 종료 순서를 살펴봤습니다. 편도는 B 인수로 끝나며, 왕복 복귀가 B의 재고를 다시 옮기지는 않습니다. 예시 재고는 A 70개 · B 80개 · 운반 중 0개입니다.",
        action = "앱으로 돌아가기",
        choice = null,
        takeaway = "이 화면은 순서를 익히는 연습입니다. 실제 재고·배송·권한은 변경하지 않았고, 위치 공유나 카메라도 켜지지 않았습니다. 실제 완료 여부는 앱과 관제의 서버 기록으로 확인하세요.",
    )
}
