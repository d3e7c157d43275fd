-- rm -f src/main/assets/fab_cards.db && sqlite3 src/main/assets/fab_cards.db < src/main/sql/fab_cards.sql
-- Bundled offline card data (invented sample set). Columns are read by CardDataStore and FabRepository.
PRAGMA foreign_keys=ON;
BEGIN;
CREATE TABLE cards(id TEXT PRIMARY KEY,canonical_name TEXT,display_name TEXT,pitch TEXT,cost TEXT,power TEXT,defense TEXT,health TEXT,intelligence TEXT,types TEXT,classes TEXT,talents TEXT,card_keywords TEXT,abilities TEXT,true_text TEXT,printed_text TEXT,rarity TEXT,blitz_legal TEXT,cc_legal TEXT,upf_legal TEXT,silver_age_status TEXT,ll_status TEXT,source_updated_at TEXT);
CREATE TABLE sets_or_products(id TEXT PRIMARY KEY,set_code TEXT,name TEXT,release_date TEXT);
CREATE TABLE printings(id TEXT PRIMARY KEY,card_id TEXT NOT NULL REFERENCES cards(id),set_code TEXT,collector_number TEXT,product_name TEXT,edition TEXT,finish TEXT,rarity TEXT,release_date TEXT,is_default_printing INTEGER NOT NULL DEFAULT 0,image_local_path_small TEXT,image_local_path_normal TEXT,image_local_path_large TEXT);
CREATE TABLE search_index(card_id TEXT REFERENCES cards(id),content TEXT);
CREATE TABLE release_notes(id TEXT PRIMARY KEY,product_name TEXT,set_code TEXT,title TEXT,published_date TEXT,release_date TEXT,source_warning TEXT,source_file TEXT);
CREATE TABLE release_note_entries(id TEXT PRIMARY KEY,release_note_id TEXT NOT NULL REFERENCES release_notes(id),card_id TEXT,product_name TEXT,set_code TEXT,title TEXT,full_text TEXT,preview_text TEXT,entry_type TEXT,mechanic_keyword TEXT,source_file TEXT,confidence REAL);
CREATE TABLE card_release_note_links(id INTEGER PRIMARY KEY,card_id TEXT NOT NULL REFERENCES cards(id),release_note_id TEXT NOT NULL REFERENCES release_notes(id),release_note_entry_id TEXT NOT NULL REFERENCES release_note_entries(id),confidence REAL);
CREATE TABLE data_version(version TEXT,generated_at TEXT,mode TEXT,revision INTEGER);
CREATE INDEX idx_printings_card ON printings(card_id);
CREATE INDEX idx_links_card ON card_release_note_links(card_id);
CREATE INDEX idx_links_entry ON card_release_note_links(release_note_entry_id);

-- id,canonical_name,display_name,pitch,cost,power,defense,health,intelligence,types,classes,talents,card_keywords,abilities,true_text,printed_text,rarity,blitz,cc,upf,silver_age,ll,updated
INSERT INTO cards VALUES
('warriors-oath-red','','Warrior''s Oath','1','1','6','3','','','Warrior Action Attack','Warrior','','Dominate','','Dominate. If you have attacked with a weapon this turn, Warrior''s Oath gets +1{p}.','','Common','legal','legal','legal','Legal','legal',''),
('warriors-oath-yellow','','Warrior''s Oath','2','1','5','3','','','Warrior Action Attack','Warrior','','Dominate','','Dominate. If you have attacked with a weapon this turn, Warrior''s Oath gets +1{p}.','','Common','legal','legal','legal','Legal','legal',''),
('warriors-oath-blue','','Warrior''s Oath','3','1','4','3','','','Warrior Action Attack','Warrior','','Dominate','','Dominate. If you have attacked with a weapon this turn, Warrior''s Oath gets +1{p}.','','Common','legal','legal','legal','Legal','legal',''),
('vessa-dawnblade','','Vessa, Dawnblade','','','','','20','4','Light Warrior Hero Young','Warrior','Light','','Once per Turn Action','Once per Turn Action - {r}: Your next Warrior attack this turn gets +1{p}.','','Promo','legal','not_legal','legal','Legal','legal',''),
('command-and-conquer','','Command and Conquer','1','2','6','3','','','Generic Action Attack','Generic','','','','Defense reactions can''t be played this chain link. If Command and Conquer hits, the defending hero discards a card.','','Majestic','legal','legal','legal','Not Legal','legal',''),
('fyendals-spring-tunic','','Fyendal''s Spring Tunic','','','','1','','','Generic Equipment Chest','Generic','','Blade Break','Once per Turn Action','At the start of your turn, if this has fewer than 3 vigor counters, put one on it. Once per Turn Action - Remove 3 vigor counters: Gain {r}. Blade Break.','','Legendary','legal','legal','banned','Not Legal','suspended',''),
('shade-step-kick','','Shade Step Kick','2','0','2','2','','','Shadow Ninja Action Attack','Ninja','Shadow','Go again, Combo','','Go again. Combo - If Gloom Palm was the last attack this combat chain, Shade Step Kick gets +2{p}.','','Rare','legal','legal','legal','Legal','legal',''),
('kaito-veiled-fist','','Kaito, Veiled Fist','','','','','20','4','Ninja Hero Young','Ninja','','','','Whenever you play your second attack action card each turn, it gains go again.','','Promo','legal','not_legal','legal','Legal','legal',''),
('bulwark-crash','','Bulwark Crash','3','3','5','3','','','Guardian Action Attack','Guardian','','Dominate, Crush','','Dominate. Crush - If Bulwark Crash deals 4 or more damage to a hero, they can''t defend with equipment during their next turn.','','Super Rare','legal','suspended','legal','Legal','not_legal',''),
('stonewall-helm','','Stonewall Helm','','','','2','','','Guardian Equipment Head','Guardian','','Temper','','Temper','Temper (When this defends, put a -1{d} counter on it. When it has 0{d}, destroy it.)','Rare','banned','legal','legal','Legal','legal',''),
('ember-sigil','','Ember Sigil','1','1','','','','','Elemental Wizard Action','Wizard','Elemental','Arcane','','Deal 3 arcane damage to target hero. If you have played another Wizard card this turn, Ember Sigil has go again.','','Common','legal','legal','not_legal','Legal','legal',''),
('veil-of-runes','','Veil of Runes','','','','0','','','Wizard Equipment Arms','Wizard','','Arcane Barrier','','Arcane Barrier 2','','Common','legal','legal','legal','Legal','legal',''),
('quickened-tonic','','Quickened Tonic','3','0','','','','','Generic Action Item','Generic','','Go again','Instant','Go again. Instant - Destroy Quickened Tonic: Your next action card this turn costs {r} less.','','Rare','legal','legal','legal','Not Legal','legal',''),
('lumen-parry','','Lumen Parry','2','0','','4','','','Light Generic Defense Reaction','Generic','Light','','','If you have a Light card in your pitch zone, Lumen Parry gets +1{d}.','','Common','legal','legal','legal','Legal','legal','');
UPDATE cards SET canonical_name=lower(display_name),source_updated_at='2026-10-01T00:00:00Z',printed_text=CASE printed_text WHEN '' THEN true_text ELSE printed_text END;

INSERT INTO sets_or_products VALUES
('RVA','RVA','Embers of Vanrath','2024-03-15'),
('RVB','RVB','Tides of the Hollow Crown','2025-02-07'),
('RVC','RVC','Shattered Meridian','2026-01-23');

-- Set, product, date and image paths are filled below from the collector number.
INSERT INTO printings(id,card_id,collector_number,finish,rarity,is_default_printing) VALUES
('RVA001-N','warriors-oath-red','RVA001','Non-Foil','Common',1),('RVB010-R','warriors-oath-red','RVB010','Rainbow','Common',0),
('RVA002-N','warriors-oath-yellow','RVA002','Non-Foil','Common',1),('RVB011-N','warriors-oath-yellow','RVB011','Non-Foil','Common',0),
('RVA003-N','warriors-oath-blue','RVA003','Non-Foil','Common',1),('RVB012-C','warriors-oath-blue','RVB012','Cold','Common',0),
('RVA004-N','vessa-dawnblade','RVA004','Non-Foil','Promo',1),('RVA004-C','vessa-dawnblade','RVA004','Cold','Promo',0),
('RVB001-N','command-and-conquer','RVB001','Non-Foil','Majestic',1),('RVB001-R','command-and-conquer','RVB001','Rainbow','Majestic',0),('RVC050-N','command-and-conquer','RVC050','Non-Foil','Majestic',0),
('RVA010-C','fyendals-spring-tunic','RVA010','Cold','Legendary',1),('RVC051-N','fyendals-spring-tunic','RVC051','Non-Foil','Legendary',0),
('RVB020-N','shade-step-kick','RVB020','Non-Foil','Rare',1),('RVB020-R','shade-step-kick','RVB020','Rainbow','Rare',0),
('RVB021-N','kaito-veiled-fist','RVB021','Non-Foil','Promo',1),('RVC052-C','kaito-veiled-fist','RVC052','Cold','Promo',0),
('RVA020-N','bulwark-crash','RVA020','Non-Foil','Super Rare',1),('RVC010-N','bulwark-crash','RVC010','Non-Foil','Super Rare',0),
('RVA021-N','stonewall-helm','RVA021','Non-Foil','Rare',1),('RVA021-R','stonewall-helm','RVA021','Rainbow','Rare',0),
('RVC001-N','ember-sigil','RVC001','Non-Foil','Common',1),('RVC001-R','ember-sigil','RVC001','Rainbow','Common',0),('RVB030-N','ember-sigil','RVB030','Non-Foil','Common',0),
('RVC002-N','veil-of-runes','RVC002','Non-Foil','Common',1),('RVC002-C','veil-of-runes','RVC002','Cold','Common',0),
('RVA030-N','quickened-tonic','RVA030','Non-Foil','Rare',1),('RVC020-N','quickened-tonic','RVC020','Non-Foil','Rare',0),
('RVC003-N','lumen-parry','RVC003','Non-Foil','Common',1),('RVC003-R','lumen-parry','RVC003','Rainbow','Common',0);
UPDATE printings SET set_code=substr(collector_number,1,3),
 product_name=(SELECT name FROM sets_or_products s WHERE s.id=substr(collector_number,1,3)),
 release_date=(SELECT release_date FROM sets_or_products s WHERE s.id=substr(collector_number,1,3)),
 edition=CASE substr(collector_number,1,3) WHEN 'RVA' THEN 'Unlimited' ELSE 'First' END,
 image_local_path_small='images/cards/'||substr(collector_number,1,3)||'/'||collector_number||'.webp';
UPDATE printings SET image_local_path_normal=image_local_path_small,
 image_local_path_large=CASE finish WHEN 'Non-Foil' THEN replace(image_local_path_small,'.webp','-large.webp') END;
-- A late reprint whose art is in no image pack yet.
UPDATE printings SET image_local_path_small=NULL,image_local_path_normal=NULL,image_local_path_large=NULL WHERE id='RVC050-N';

INSERT INTO search_index SELECT id,display_name||' '||types||' '||true_text FROM cards;

INSERT INTO release_notes VALUES
('rn-rva','Embers of Vanrath','RVA','Embers of Vanrath Release Notes','2024-03-01','2024-03-15','','release-notes/rva.txt'),
('rn-rvb','Tides of the Hollow Crown','RVB','Tides of the Hollow Crown Release Notes','2025-01-24','2025-02-07','Summarized from preliminary notes; wording may change.','release-notes/rvb.txt'),
('rn-rvc','Shattered Meridian','RVC','Shattered Meridian Release Notes',NULL,'2026-01-23','','release-notes/rvc.txt');

INSERT INTO release_note_entries VALUES
('rn-rva-warriors-oath','rn-rva','warriors-oath-red','Embers of Vanrath','RVA','Warrior''s Oath','Warrior''s Oath checks whether a weapon attacked earlier this turn, even if that weapon has since left play. The bonus applies once; several weapon attacks do not stack.','Checks for any earlier weapon attack this turn.','card','','',1.0),
('rn-rva-dominate','rn-rva',NULL,'Embers of Vanrath','RVA','Dominate','An attack with dominate can''t be defended by more than one card from hand. Equipment and cards from arsenal may still defend.','At most one card from hand may defend.','mechanic','Dominate','',0.8),
('rn-rva-general','rn-rva','','Embers of Vanrath','RVA','Product Overview','Embers of Vanrath introduces the Warrior and Guardian classes and the Light talent.','Introduces Warrior, Guardian and Light.','general','','',0.5),
('rn-rvb-cnc','rn-rvb','command-and-conquer','Tides of the Hollow Crown','RVB','Command and Conquer','Defense reactions already played before Command and Conquer became the attack stay on the chain link. The discard happens on hit, after damage.','Only stops new defense reactions.','card','','release-notes/rvb-cards.txt',1.0),
('rn-rvb-tunic','rn-rvb','fyendals-spring-tunic','Tides of the Hollow Crown','RVB','Fyendal''s Spring Tunic','The vigor counter is added only when there are fewer than 3. Removing counters is an action but does not use the action point.','Counters cap at 3.','card','','',0.95),
('rn-rvc-ember-sigil','rn-rvc','ember-sigil','Shattered Meridian','RVC','Ember Sigil','The go again check happens on resolution. Ember Sigil itself does not count as another Wizard card.','Go again is checked on resolution.','card','','',1.0),
('rn-rvc-arcane-barrier','rn-rvc','','Shattered Meridian','RVC','Arcane Barrier','Arcane Barrier N lets you pay N resources to prevent N arcane damage. Several barriers may be paid for the same damage.','Pay to prevent arcane damage.','mechanic','Arcane Barrier','',0.7);

INSERT INTO card_release_note_links(card_id,release_note_id,release_note_entry_id,confidence) VALUES
('warriors-oath-red','rn-rva','rn-rva-warriors-oath',1.0),
('command-and-conquer','rn-rvb','rn-rvb-cnc',1.0),
('fyendals-spring-tunic','rn-rvb','rn-rvb-tunic',0.95),
('ember-sigil','rn-rvc','rn-rvc-ember-sigil',1.0),
('bulwark-crash','rn-rva','rn-rva-dominate',0.9),
('warriors-oath-red','rn-rva','rn-rva-dominate',0.8);

INSERT INTO data_version VALUES('2026.10.08','2026-10-08T00:00:00Z','textOnly',2026100802);
COMMIT;
VACUUM;
