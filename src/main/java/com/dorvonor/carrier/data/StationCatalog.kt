package com.dorvonor.carrier.data

import com.dorvonor.carrier.domain.StationCatalogEntry

// Bundled reference list of stations with their region and address.
val NationwideStationCatalog: List<StationCatalogEntry> = listOf(
  StationCatalogEntry("SR-01", "목동사격장", "수도권", "서울 양천구 안양천로 939"),
  StationCatalogEntry("SR-02", "옥련국제사격장", "수도권", "인천 연수구 독배로172번길 142"),
  StationCatalogEntry("SR-03", "경기도사격테마파크", "수도권", "경기 화성시 양감면 사격장길 142"),
  StationCatalogEntry("SR-04", "춘천공공사격장", "강원", "강원 춘천시 자라우새길 89"),
  StationCatalogEntry("SR-05", "횡성스포랜드", "강원", "강원 횡성군 공근면 금계로 380-57"),
  StationCatalogEntry("SR-06", "청주종합사격장", "충청", "충북 청주시 청원구 내수읍 도원세교로 369"),
  StationCatalogEntry("SR-07", "단양사격테마파크", "충청", "충북 단양군 단양읍 노동장현로 207-17"),
  StationCatalogEntry("SR-08", "전북특별자치도 종합사격장", "호남", "전북 임실군 청웅면 청운로 168-46"),
  StationCatalogEntry("SR-09", "전라남도국제사격장", "호남", "전남 나주시 사격장길 82"),
  StationCatalogEntry("SR-10", "대구국제사격장", "영남", "대구 북구 문주길 170"),
  StationCatalogEntry("SR-11", "문경관광사격장", "영남", "경북 문경시 사격장길 155"),
  StationCatalogEntry("SR-12", "포항실내사격장", "영남", "경북 포항시 북구 용흥동 4-9"),
  StationCatalogEntry("SR-13", "창원국제사격장", "영남", "경남 창원시 의창구 사림로99번길 63"),
  StationCatalogEntry("SR-14", "영도사격장", "영남", "부산 영도구 절영로 321"),
  StationCatalogEntry("SR-15", "대유랜드", "제주", "제주 서귀포시 상예로 381")
)
