-- Sample timetable for the storage stand-in: rows for the schema in src/main/cpp/transit.sql, packed into transit.dat by pack.sh.
-- Days bitmask: Mon 0x40 (64), Tue 32, Wed 16, Thu 8, Fri 4, Sat 2, Sun 1; Mon-Fri 124, Mon-Sat 126, Sat-Sun 3, every day 127.

INSERT INTO agency (id, agency_id, name) VALUES
    (1, 'CB', 'City Buses'),
    (2, 'EC', 'Eastern Coaches'),
    (3, 'MT', 'Metro Trains');

INSERT INTO suburb (id, name) VALUES
    (1, 'Adelaide'),
    (2, 'North Adelaide'),
    (3, 'Prospect'),
    (4, 'Norwood'),
    (5, 'Glenelg'),
    (6, 'Woodville');

-- City Station (id 1) is a station; its platforms (2, 3) are its children.
INSERT INTO stop (id, stop_id, name, lat, lon, suburb_id, parent_id, is_station) VALUES
    (1, '1000', 'City Station', -34921000, 138596000, 1, NULL, 1),
    (2, '1001', 'City Station Platform 1', -34921100, 138595800, 1, 1, 0),
    (3, '1002', 'City Station Platform 2', -34921200, 138596200, 1, 1, 0),
    (4, '1234', 'King William St Stop 1', -34925000, 138600000, 1, NULL, 0),
    (5, '1235', 'Rundle Mall Stop 2', -34922500, 138604000, 1, NULL, 0),
    (6, '2101', 'O''Connell St Stop 5', -34906000, 138596000, 2, NULL, 0),
    (7, '2102', 'Prospect Rd Stop 8', -34885000, 138594000, 3, NULL, 0),
    (8, '3101', 'The Parade Stop 3', -34920500, 138632000, 4, NULL, 0),
    (9, '4101', 'Jetty Rd Stop 12', -34980500, 138515000, 5, NULL, 0),
    (10, '4102', 'Glenelg Interchange', -34979000, 138511000, 5, NULL, 0),
    (11, '5101', 'Woodville Station', -34879000, 138541000, 6, NULL, 0);

INSERT INTO route (id, route_id, agency_id, short_name, long_name, type, color, text_color) VALUES
    (1, 'G10', 1, 'G10', 'City to Glenelg', 3, '0072BC', 'FFFFFF'),
    (2, 'N20', 1, 'N20', 'City to Prospect', 3, '00A651', 'FFFFFF'),
    (3, '99W', 1, '99W', 'Weekend Beach Loop', 3, 'F7941D', '000000'),
    (4, 'P30', 2, 'P30', 'City to Norwood', 3, 'ED1C24', 'FFFFFF'),
    (5, 'W1', 3, 'W1', 'City to Woodville', 2, '662D91', 'FFFFFF');

INSERT INTO trip (id, trip_id, route_id, headsign, direction, wheelchair, days, start_date, end_date) VALUES
    (101, 'G10_0800', 1, 'Glenelg', 0, 1, 124, 20200101, 20991231),
    (102, 'G10_1700', 1, 'Glenelg', 0, 0, 124, 20200101, 20991231),
    (103, 'G10_2355', 1, 'Glenelg', 0, 1, 124, 20200101, 20991231),  -- runs past midnight
    (104, 'G10_0900', 1, 'City', 1, 1, 124, 20200101, 20991231),
    (201, 'N20_0805', 2, 'Prospect', 0, 1, 126, 20200101, 20991231),
    (202, 'N20_1710', 2, 'Prospect', 0, 0, 124, 20200101, 20991231),
    (301, 'P30_0810', 4, 'Norwood', 0, 1, 127, 20200101, 20991231),
    (401, 'W1_0820', 5, 'Woodville', 0, 1, 124, 20200101, 20991231),
    (402, 'W1_0850', 5, 'City', 1, 1, 124, 20200101, 20991231),
    (403, 'W1_1000', 5, 'Woodville', 0, 1, 1, 20200101, 20991231),
    (501, '99W_1000', 3, 'Glenelg', 0, 1, 3, 20200101, 20991231),   -- weekends only
    (502, '99W_1400', 3, 'Glenelg', 0, 1, 3, 20200101, 20991231);

INSERT INTO stop_time (trip_id, sequence, stop_id, arrival, departure) VALUES
    (101, 1, 5, 478, 478), (101, 2, 4, 480, 480), (101, 3, 9, 500, 500), (101, 4, 10, 505, 505),
    (102, 1, 5, 1018, 1018), (102, 2, 4, 1020, 1020), (102, 3, 9, 1040, 1040), (102, 4, 10, 1045, 1045),
    (103, 1, 5, 1435, 1435), (103, 2, 4, 1442, 1442), (103, 3, 9, 1460, 1460), (103, 4, 10, 1465, 1465),
    (104, 1, 10, 540, 540), (104, 2, 9, 545, 545), (104, 3, 4, 565, 565), (104, 4, 5, 568, 568),
    (201, 1, 4, 485, 485), (201, 2, 6, 495, 495), (201, 3, 7, 505, 505),
    (202, 1, 4, 1030, 1030), (202, 2, 6, 1040, 1040), (202, 3, 7, 1050, 1050),
    (301, 1, 4, 490, 490), (301, 2, 5, 493, 493), (301, 3, 8, 505, 505),
    (401, 1, 2, 500, 500), (401, 2, 11, 515, 515),
    (402, 1, 11, 530, 530), (402, 2, 3, 545, 545),
    (403, 1, 2, 600, 600), (403, 2, 11, 615, 615),
    (501, 1, 4, 600, 600), (501, 2, 9, 625, 625), (501, 3, 10, 630, 630),
    (502, 1, 4, 840, 840), (502, 2, 9, 865, 865), (502, 3, 10, 870, 870);

-- Port Rd (ids 880-882, trips 88000-88071; realtime and proximity): route H40 every 20 minutes on every
-- day, from 04:00 to 27:40, so some trip leaves within the next two hours at any time; headsigns alternate.
-- Trip ids carry no '_', so the next-trip provider's trip identifiers are the realtime feed's as they are.
INSERT INTO stop (id, stop_id, name, lat, lon, suburb_id, parent_id, is_station) VALUES
    (880, '8801', 'Port Rd Stop 20', -34862000, 138510000, 6, NULL, 0),
    (881, '8802', 'Port Rd Stop 22', -34858000, 138502000, 6, NULL, 0),
    (882, '8803', 'Port Rd Terminus', -34855000, 138495000, 6, NULL, 0);

INSERT INTO route (id, route_id, agency_id, short_name, long_name, type, color, text_color) VALUES
    (880, 'H40', 1, 'H40', 'City West to Port Rd', 3, '009688', 'FFFFFF');

WITH RECURSIVE k(n) AS (SELECT 0 UNION ALL SELECT n + 1 FROM k WHERE n < 71)
INSERT INTO trip (id, trip_id, route_id, headsign, direction, wheelchair, days, start_date, end_date)
    SELECT 88000 + n, printf('H40-%02d%02d', 4 + n / 3, n % 3 * 20), 880,
        CASE n % 2 WHEN 0 THEN 'Port Adelaide' ELSE 'Semaphore' END, 0, 1, 127, 20200101, 20991231 FROM k;

WITH RECURSIVE k(n) AS (SELECT 0 UNION ALL SELECT n + 1 FROM k WHERE n < 71)
INSERT INTO stop_time (trip_id, sequence, stop_id, arrival, departure)
    SELECT 88000 + n, 1, 880, 240 + n * 20, 240 + n * 20 FROM k
    UNION ALL SELECT 88000 + n, 2, 881, 244 + n * 20, 244 + n * 20 FROM k
    UNION ALL SELECT 88000 + n, 3, 882, 249 + n * 20, 249 + n * 20 FROM k;

-- Next trips past the timetable's expiry: a P30 at 07:00 on every day of 3-9 January 2020 only, which shows
-- when the service day has moved back whole weeks into that week.
INSERT INTO trip (id, trip_id, route_id, headsign, direction, wheelchair, days, start_date, end_date) VALUES
    (7001, 'P30_0700', 4, 'Norwood', 0, 1, 127, 20200103, 20200109);

INSERT INTO stop_time (trip_id, sequence, stop_id, arrival, departure) VALUES
    (7001, 1, 4, 420, 420), (7001, 2, 5, 423, 423), (7001, 3, 8, 435, 435);
