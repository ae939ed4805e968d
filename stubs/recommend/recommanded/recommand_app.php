{"packages":[
{"title":"Big Clock","price":"0","rating":"4.1","packageName":"com.example.clock","publisher":"Example Clock Co","version":"2.0","icon":"clock.png"},
{"title":"Quick Notes","price":"0","rating":"4.0","packageName":"com.example.notes","publisher":"Example Notes Ltd","version":"1.4","icon":"notes.png"}
]}
