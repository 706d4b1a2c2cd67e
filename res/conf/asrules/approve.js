'approved: ' + param1
