@map0Start
@checkTaskId=102
@count=1
@fallItemId=12
@mon|@id=111|@mx=520|@my=248|@level=1|
@map0End
