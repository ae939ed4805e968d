{"packages":[
{"title":"Control Center","price":"0","rating":"4.5","packageName":"com.dalrotec.control.center","publisher":"Dalrotec","version":"1.0","icon":"control_center.png"},
{"title":"Big Clock","price":"0","rating":"4.1","packageName":"com.example.clock","publisher":"Example Clock Co","version":"2.0","icon":"clock.png"},
{"title":"Sunny Weather","price":"0","rating":"4.3","packageName":"com.example.weather","publisher":"Example Weather Co","version":"3.2","icon":"weather.png"},
{"title":"Quick Notes","price":"0","rating":"4.0","packageName":"com.example.notes","publisher":"Example Notes Ltd","version":"1.4","icon":"notes.png"}
]}
